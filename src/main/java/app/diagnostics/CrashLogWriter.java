/*
 * Writes crash text to a timestamped log in a crash subdirectory of the given directory, then
 * prunes that subdirectory so only the five newest logs by file name remain. The name format makes
 * lexical order match time order, which NewestFirst relies on when sorting.
 */
package app.diagnostics;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CrashLogWriter {
    public static final CrashLogWriter instance = new CrashLogWriter();

    public final File writeCrashLog(File filesDir, long timestampMs, String text) throws IOException {
        File crashDir = new File(filesDir, "crash");
        crashDir.mkdirs();
        // UTC and Locale.US put every name in one zone with fixed-width, zero-padded ASCII fields,
        // so sorting by name sorts by time. Two writes in the same millisecond get the same name,
        // and the second overwrites the first.
        DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File file = new File(crashDir, "crash-" + format.format(new Date(timestampMs)) + ".log");
        FilesKt.writeText(file, text, Charsets.UTF_8);
        // Only regular files matching crash-*.log are counted, so other files in the directory are
        // never pruned.
        File[] existing = crashDir.listFiles(CrashLogWriter::isCrashLog);
        if (existing != null) {
            List<File> newestFirst = ArraysKt.sortedWith(existing, new NewestFirst());
            if (newestFirst != null) {
                // 只保留最新的 5 个崩溃日志
                Iterable<File> stale = CollectionsKt.drop(newestFirst, 5);
                if (stale != null) {
                    Iterator<File> it = stale.iterator();
                    while (it.hasNext()) {
                        it.next().delete();
                    }
                }
            }
        }
        return file;
    }

    public static boolean isCrashLog(File f) {
        if (!f.isFile()) return false;
        String name = f.getName();
        if (!StringsKt.startsWith(name, "crash-", false)) return false;
        String name2 = f.getName();
        return StringsKt.endsWith(name2, ".log", false);
    }
}
