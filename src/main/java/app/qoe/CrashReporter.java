/*
 * Installs a process-wide default uncaught-exception handler that saves a crash report to a shared
 * sink and then hands the exception on. install always replaces the static sink, but only the
 * first call puts a CrashHandler in front of whatever default handler existed then. The handler
 * reads the sink when a crash happens, so a later install call redirects reports without
 * installing a second handler.
 */
package app.qoe;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CrashReporter {

    public static final CrashReporter INSTANCE = new CrashReporter();

    // 用原子布尔保证只装配一次处理器
    public static final AtomicBoolean handlerInstalled = new AtomicBoolean(false);
    public static volatile EventSink reporter = null;

    public static EventSink getReporter() {
        return reporter;
    }

    /**
     * Sets the sink before the compareAndSet check, so repeated calls still swap the sink.
     * CrashHandler is never wrapped around itself.
     */
    public void install(EventSink reporter) {
        CrashReporter.reporter = reporter;
        if (!CrashReporter.handlerInstalled.compareAndSet(false, true)) {
            return;
        }

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
    }

    public static final class CrashHandler implements Thread.UncaughtExceptionHandler {

        public final Thread.UncaughtExceptionHandler defaultHandler;
        public final AtomicBoolean handling;

        public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
            this.handling = new AtomicBoolean(false);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Only the first exception that reaches this handler is reported. Later or concurrent
            // crashes skip straight to delegation, so a crash inside reporting cannot recurse into
            // another report.
            if (handling.compareAndSet(false, true)) {
                try {
                    EventSink sink = CrashReporter.getReporter();
                    if (sink != null) {
                        sink.saveCrash(CrashReport.FACTORY.fromThrowable(throwable, android.os.Process.myPid(),
                            System.currentTimeMillis(), thread.getName()));
                    }
                } catch (Throwable ignored) {
                    // Reporting failures are swallowed so the previous handler still runs.
                }
            }
            // When there was no earlier handler, the process is killed directly. System.exit(10)
            // runs only if killProcess has not already ended it.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
                return;
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
