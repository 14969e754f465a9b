package logging;

/** Logs a caught exception, with its stack trace, through {@link Logger}. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logError(Throwable throwable) {
        Logger.error(String.valueOf(throwable), throwable);
    }
}
