/*
 * Every level goes through one write method, which drops output while disabled, drops priorities
 * below INFO unless debug mode is set, and appends the stack trace when a throwable is given. The
 * many short and alternate names forward to the verbose, debug, info, warn or error paths, so they
 * behave the same under any name. The mask and format helpers hide secret values in query strings
 * and maps before payloads are logged, and install chains a crash handler onto the one set before
 * it. All state is static; enabled and debug are volatile flags read on every call.
 */
package logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * The plug-in's logger. Everything goes to logcat through android.util.Log while logging is
 * enabled (the channel method setLoggingEnabled); debug, verbose and trace lines only in debug mode.
 */
public final class Logger {
    /**
     * Default tag for the methods that take no tag.
     */
    private static final String TAG = "PKV2";
    /** Query parameters and map keys whose values are secrets. */
    private static final String SECRET = "token|secret|sign|key|auth|pass";
    /**
     * Matches the secret words anywhere in a key, ignoring case, so keys such as accessToken or
     * apiKey have their value hidden whole.
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i)" + SECRET);
    /**
     * Group one keeps the separator, a parameter name containing a secret word and the '=', and
     * the value up to the next & or # is replaced: ?id=5&access_token=abc#x becomes
     * ?id=5&access_token=***#x.
     */
    private static final Pattern SECRET_PARAM =
            Pattern.compile("(?i)([?&;][^=&#]*(?:" + SECRET + ")[^=&#]*=)[^&#]*");

    /**
     * Starts enabled with debug off, so until init runs only INFO and above reach logcat.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean debug;
    /**
     * Not volatile, but it is only read and written inside the synchronized install.
     */
    private static boolean installed;

    private Logger() {
    }

    /** Debug mode follows the app's debuggable flag. */
    public static void init(Context context) {
        init(context, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static void init(Context context, boolean debugMode) {
        debug = debugMode;
    }

    /** Logs uncaught exceptions before the previous handler gets them; only the first call installs. */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The crash is logged through the normal write path, so while logging is disabled
            // nothing is printed, yet the exception is still passed on below.
            error(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
            // The handler that was set before still gets every uncaught exception; when none was
            // set, it ends here.
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    private static void write(int priority, String tag, String message, Throwable throwable) {
        // VERBOSE and DEBUG sit below INFO and need debug mode; INFO, WARN and ERROR appear
        // whenever logging is enabled. The check comes before the stack trace string is built.
        if (!enabled || (priority < Log.INFO && !debug)) return;
        // Message and stack trace go out as one entry at one priority, joined by a newline.
        Log.println(priority, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }

    public static void verbose(String tag, String message) { write(Log.VERBOSE, tag, message, null); }
    public static void trace(String message) { write(Log.VERBOSE, TAG, message, null); }

    public static void debug(String message) { write(Log.DEBUG, TAG, message, null); }
    public static void debug(String tag, String message) { write(Log.DEBUG, tag, message, null); }
    public static void d(String message) { debug(message); }
    public static void debugLog(String message) { debug(message); }

    public static void info(String message) { write(Log.INFO, TAG, message, null); }
    public static void info(String tag, String message) { write(Log.INFO, tag, message, null); }
    public static void i(String message) { info(message); }
    public static void infoLog(String message) { info(message); }
    public static void log(String tag, String message) { info(tag, message); }
    public static void logWithTag(String tag, String message) { info(tag, message); }
    /** For lines that must show in debug and release builds alike. */
    public static void force(String tag, String message) { info(tag, message); }

    public static void warn(String message) { write(Log.WARN, TAG, message, null); }
    public static void warn(String tag, String message) { write(Log.WARN, tag, message, null); }
    public static void w(String message) { warn(message); }

    public static void error(String message) { write(Log.ERROR, TAG, message, null); }
    public static void error(String tag, String message) { write(Log.ERROR, tag, message, null); }
    public static void error(String message, Throwable throwable) { write(Log.ERROR, TAG, message, throwable); }
    public static void error(String tag, String message, Throwable throwable) { write(Log.ERROR, tag, message, throwable); }
    public static void e(String message) { error(message); }
    public static void e(String message, Throwable throwable) { error(message, throwable); }
    public static void exception(String message, Throwable throwable) { error(message, throwable); }
    public static void errorWithCause(String message, Throwable throwable) { error(message, throwable); }
    public static void logException(String message, Throwable throwable) { error(message, throwable); }

    /** A payload about to go to Flutter, secrets masked. */
    public static void data(String label, Map<?, ?> payload) { debug(label + ": " + formatMap(payload)); }
    /**
     * Same as data: logged at DEBUG, so payloads appear only in debug mode.
     */
    public static void send(String label, Map<?, ?> payload) { data(label, payload); }

    /** Keeps the first and last four characters; values of eight or fewer are hidden whole. */
    public static String mask(String value) {
        if (value == null) return "null";
        int n = value.length();
        // A ten-character value abcdefghij becomes abcd***ghij; a nine-character value still shows
        // eight of its characters.
        return n <= 8 ? "***" : value.substring(0, 4) + "***" + value.substring(n - 4);
    }

    /** Hides the values of token, secret, sign, key, auth and password parameters. */
    public static String maskUrl(String url) {
        // A null URL gives the text null instead of throwing.
        return url == null ? "null" : SECRET_PARAM.matcher(url).replaceAll("$1***");
    }

    public static String formatUrl(String url) {
        return maskUrl(url);
    }

    public static String nullToText(String value) {
        // A null value gives the text null.
        return String.valueOf(value);
    }

    /** {key=value, ...} with secret keys hidden and URLs masked. */
    public static String formatMap(Map<?, ?> map) {
        if (map == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The builder holds only the opening brace until the first entry, so a comma goes
            // before every entry but the first.
            if (sb.length() > 1) sb.append(", ");
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // A secret key hides its value whatever the type; other String values still get URL
            // masking, and non-String values, nested maps included, are appended through toString
            // without masking.
            sb.append(key).append('=').append(SECRET_KEY.matcher(key).find() ? "***"
                    : value instanceof String ? maskUrl((String) value) : value);
        }
        return sb.append('}').toString();
    }

    public static String mapToString(Map<?, ?> map) {
        return formatMap(map);
    }

    public static String describe(Map<?, ?> map) {
        return formatMap(map);
    }
}
