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

import wa.z_2;

public final class CrashLogWriter {
    public static final CrashLogWriter instance = new CrashLogWriter();

    public final File writeCrashLog(File filesDir, long timestampMs, String text) throws IOException {
        File crashDir = new File(filesDir, "crash");
        crashDir.mkdirs();
        // A fixed-width UTC stamp with Locale.US digits makes file-name order match time order,
        // which NewestFirst relies on.
        DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File file = new File(crashDir, "crash-" + format.format(new Date(timestampMs)) + ".log");
        hb.l_2.i(file, text, ub.c_2.b);
        // Pruning runs after the write, so the new log is one of the five kept.
        File[] existing = crashDir.listFiles(CrashLogWriter::isCrashLog);
        if (existing != null) {
            List<File> newestFirst = wa.m_2.C0(existing, new NewestFirst());
            if (newestFirst != null) {
                // 只保留最新的 5 个崩溃日志
                Iterable<File> stale = z_2.a0(newestFirst, 5);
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

    /**
     * Directories, and names without the crash- prefix and .log suffix, are never counted or
     * deleted.
     */
    public static boolean isCrashLog(File f) {
        if (!f.isFile()) return false;
        String name = f.getName();
        if (!ub.a0_2.I(name, "crash-", false, 2, null)) return false;
        String name2 = f.getName();
        return ub.a0_2.v(name2, ".log", false, 2, null);
    }
}
