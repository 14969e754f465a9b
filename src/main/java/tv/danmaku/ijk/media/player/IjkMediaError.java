/*
 * Fixed lookup of the player's numeric error codes, each paired with a symbolic name, a
 * description and a flag for network-related failures. buildTable indexes the table by code when
 * the class loads. explain returns the matching entry or null, and isNetworkRelated and describe
 * build on it. getTable hands out a copy of the table array.
 */
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

public final class IjkMediaError {
    public static final int AVERROR_EOF = -541478725;
    public static final int AVERROR_EXIT = -1414092869;
    /**
     * Order matters only for getTable; lookups go through TABLE_MAP, where a duplicated code would
     * leave only the later entry.
     */
    private static final Entry[] TABLE = {new Entry(0, "UNKNOWN", "No error code provided", false), new Entry(-1, "EPERM", "Operation not permitted (may also map to EIJK_FAILED)", false), new Entry(-2, "ENOENT", "No such file or directory", false), new Entry(-4, "EINTR", "Interrupted system call", true), new Entry(-5, "EIO", "I/O error", true), new Entry(-9, "EBADF", "Bad file descriptor", false), new Entry(-11, "EAGAIN", "Resource temporarily unavailable", true), new Entry(-12, "ENOMEM", "Out of memory", false), new Entry(-13, "EACCES", "Permission denied", false), new Entry(-22, "EINVAL", "Invalid argument", false), new Entry(-32, "EPIPE", "Broken pipe", true), new Entry(-98, "EADDRINUSE", "Address already in use", true), new Entry(-99, "EADDRNOTAVAIL", "Cannot assign requested address", true), new Entry(-101, "ENETUNREACH", "Network is unreachable", true), new Entry(-102, "ENETRESET", "Network dropped connection on reset", true), new Entry(-104, "ECONNRESET", "Connection reset by peer", true), new Entry(-110, "ETIMEDOUT", "Connection timed out", true), new Entry(-111, "ECONNREFUSED", "Connection refused", true), new Entry(-113, "EHOSTUNREACH", "No route to host", true), new Entry(-115, "EINPROGRESS", "Operation now in progress", true), new Entry(AVERROR_EOF, "AVERROR_EOF", "End of file", false), new Entry(AVERROR_EXIT, "AVERROR_EXIT", "Immediate exit requested", false)};
    /**
     * Must stay below TABLE, because static initializers run in source order and buildTable reads
     * TABLE.
     */
    private static final Map<Integer, Entry> TABLE_MAP = buildTable();

    private IjkMediaError() {
    }

    /**
     * Immutable record of one code; every field is final.
     */
    public static final class Entry {
        public final int code;
        public final String description;
        public final boolean networkRelated;
        public final String name;

        public Entry(int code, String name, String description, boolean networkRelated) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.networkRelated = networkRelated;
        }
    }

    private static Map<Integer, Entry> buildTable() {
        Map<Integer, Entry> map = new HashMap<>();
        Entry[] entryArr = TABLE;
        int length = entryArr.length;
        for (int i = 0; i < length; i++) {
            Entry entry = entryArr[i];
            map.put(Integer.valueOf(entry.code), entry);
        }
        return map;
    }

    /**
     * Returns null for any code not in the table, for example -3.
     */
    public static Entry explain(int code) {
        return TABLE_MAP.get(Integer.valueOf(code));
    }

    /**
     * Codes missing from the table count as not network-related.
     */
    public static boolean isNetworkRelated(int code) {
        Entry entry = explain(code);
        return entry != null && entry.networkRelated;
    }

    public static String describe(int code) {
        Entry entry = explain(code);
        if (entry == null) {
            return "UNKNOWN(" + code + ")";
        }
        // For example, describe(-110) gives "ETIMEDOUT(-110): Connection timed out", while the
        // unlisted -3 gives "UNKNOWN(-3)".
        return entry.name + "(" + entry.code + "): " + entry.description;
    }

    /**
     * A copy, so callers cannot reorder or replace entries in TABLE; the Entry objects are shared,
     * but their fields cannot change.
     */
    public static Entry[] getTable() {
        Entry[] entryArr = TABLE;
        Entry[] result = new Entry[entryArr.length];
        System.arraycopy(entryArr, 0, result, 0, entryArr.length);
        return result;
    }
}
