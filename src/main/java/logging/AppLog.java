package logging;

/** The app-side name of {@link Logger}, used by FirstFrameManager. */
public final class AppLog {
    private AppLog() {
    }

    public static void debug(String message) { Logger.debug(message); }
    public static void info(String message) { Logger.info(message); }
    public static void warn(String message) { Logger.warn(message); }
    public static void error(String message, Throwable throwable) { Logger.error(message, throwable); }
}
