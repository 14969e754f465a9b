/*
 * Static pass-throughs to Logger at four levels; exception passes the message and the throwable to
 * Logger.error, and the private constructor stops instances.
 */
package logging;

/** {@link Logger} for the PK and private-chat code. */
public final class PKDebugLog {
    private PKDebugLog() {
    }

    public static void debug(String message) { Logger.debug(message); }
    public static void info(String message) { Logger.info(message); }
    public static void warn(String message) { Logger.warn(message); }
    public static void error(String message) { Logger.error(message); }
    public static void exception(String message, Throwable throwable) { Logger.error(message, throwable); }
}
