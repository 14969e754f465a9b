package app.stream;

import java.net.URI;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Maps LogLevel to and from the numeric scales used by Android, ijk and RTMP logging, and
 * validates proxy URLs.
 */
public abstract class LogLevelMapper {
    /**
     * Follows android.util.Log priorities: ERROR 6, WARN 5, INFO 4, DEBUG 3. OFF is 8, above
     * ASSERT (7), so nothing passes.
     */
    public static final int androidPriority(LogLevel level) {
        switch (level) {
            case OFF:
                return 8;
            case ERROR:
                return 6;
            case WARNING:
                return 5;
            case INFO:
                return 4;
            case DEBUG:
                return 3;
            default:
                Failures.fail();
                return 0;
        }
    }

    /**
     * Ascending verbosity, from OFF 0 up to DEBUG 4.
     */
    public static final int ijkLevel(LogLevel level) {
        switch (level) {
            case OFF:
                return 0;
            case ERROR:
                return 1;
            case WARNING:
                return 2;
            case INFO:
                return 3;
            case DEBUG:
                return 4;
            default:
                Failures.fail();
                return 0;
        }
    }

    /**
     * Reverse of ijkLevel, from DEBUG 1 up to OFF 5. This is the scale that logLevelOf reads back.
     */
    public static final int rtmpLevel(LogLevel level) {
        switch (level) {
            case OFF:
                return 5;
            case ERROR:
                return 4;
            case WARNING:
                return 3;
            case INFO:
                return 2;
            case DEBUG:
                return 1;
            default:
                Failures.fail();
                return 0;
        }
    }

    /**
     * Turns an Android priority into a 1..4 code: 6 or more gives 4, 5 gives 3, 4 gives 2, and
     * anything lower, such as VERBOSE 2, gives 1.
     */
    public static final int pedroLevelCode(int priority) {
        if (priority >= 6) {
            return 4;
        }
        if (priority >= 5) {
            return 3;
        }
        return priority >= 4 ? 2 : 1;
    }

    /**
     * 1 maps to 4, 2 to 3 and 3 to 2. Every other value, including 0 and negatives, maps to 1.
     */
    public static final int nativeLevelCode(int level) {
        switch (level) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 1;
        }
    }

    public static final int pedroLevelOf(int priority) {
        return pedroLevelCode(priority);
    }

    public static final int nativeLevelOf(int level) {
        return nativeLevelCode(level);
    }

    public static final int androidPriorityOf(LogLevel level) {
        return androidPriority(level);
    }

    public static final int ijkLevelOf(LogLevel level) {
        return ijkLevel(level);
    }

    public static final int rtmpLevelOf(LogLevel level) {
        return rtmpLevel(level);
    }

    /**
     * Inverse of rtmpLevel: 1 or less is DEBUG, 5 or more is OFF, and 3 gives WARNING.
     */
    public static final LogLevel logLevelOf(int code) {
        return code <= 1 ? LogLevel.DEBUG : code <= 2 ? LogLevel.INFO : code <= 3 ? LogLevel.WARNING : code <= 4 ? LogLevel.ERROR : LogLevel.OFF;
    }

    // Accepts only http(s) URLs with a host and without user info, query or fragment.
    public static final ProxyAddressValidation parseProxyUrl(String input) {
        Object result;
        String trimmed = input != null ? StringsKt.trim(input).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        // A null input also ends up here and is rejected with code 1002.
        if (trimmed.length() == 0) {
            return new ProxyAddressValidation("", new DcPlayerError(1002, "代理地址不能为空", null));
        }
        try {
            Result.Companion companion = Result.Companion;
            // A URI syntax error is caught here instead of being thrown to the caller.
            result = new URI(trimmed);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        URI uri = (URI) (result instanceof Result.Failure ? null : result);
        if (uri != null) {
            // The scheme is lowercased with Locale.ROOT, so "HTTP" passes whatever the default
            // locale is.
            if (CollectionsKt.contains(SetsKt.setOf(new String[]{"http", "https"}), uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null)) {
                String host = uri.getHost();
                if (host != null && !StringsKt.isBlank(host) && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                    return new ProxyAddressValidation(StringsKt.trimEnd(trimmed, '/'), null);
                }
            }
        }
        // Empty and malformed input share code 1002 and differ only in the message.
        return new ProxyAddressValidation("", new DcPlayerError(1002, "代理地址必须是无账号、query 和 fragment 的 http(s) URL", null));
    }
}
