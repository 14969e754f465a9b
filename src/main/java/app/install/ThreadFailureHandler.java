package app.install;

import kotlin.jvm.functions.Function1;

import va.v_2;

public abstract class ThreadFailureHandler {
    public static volatile Function1 logger = message -> logMessage((String) message);

    public static final v_2 logMessage(String str) {
        str.getClass();
        return v_2.a;
    }

    public static final void installHandler(Thread thread) {
        thread.setUncaughtExceptionHandler(ThreadFailureHandler::onUncaughtException);
    }

    public static final void onUncaughtException(Thread thread, Throwable th) {
        try {
            Function1 function1 = logger;
            Class<? extends Throwable> property = th.getClass();
            String simpleName = property.getSimpleName();
            function1.invoke("SDK thread failed: " + simpleName);
        } catch (Throwable unused) {
        }
    }
}
