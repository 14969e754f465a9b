/*
 * Installs an uncaught-exception handler on a given thread that reports only the failing
 * throwable's simple class name, with no message or stack trace. The report goes to a replaceable
 * logger, which by default discards it. Anything the logger throws is swallowed, so the handler
 * itself never throws.
 */
package app.install;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public abstract class ThreadFailureHandler {
    /**
     * Volatile, so a logger swapped in from one thread is seen by handlers running on other
     * threads. The default null-checks the message and drops it.
     */
    public static volatile Function1<String, Unit> logger = message -> logMessage((String) message);

    public static final Unit logMessage(String str) {
        str.getClass();
        return Unit.INSTANCE;
    }

    public static final void installHandler(Thread thread) {
        thread.setUncaughtExceptionHandler(ThreadFailureHandler::onUncaughtException);
    }

    public static final void onUncaughtException(Thread thread, Throwable th) {
        try {
            Function1 function1 = logger;
            // Only the simple class name is used, for example "SDK thread failed:
            // IllegalStateException".
            Class<? extends Throwable> property = th.getClass();
            String simpleName = property.getSimpleName();
            function1.invoke("SDK thread failed: " + simpleName);
        } catch (Throwable unused) {
        }
    }
}
