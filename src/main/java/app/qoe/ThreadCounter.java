/*
 * Reports the process thread count by scanning /proc/self/status for its "Threads:" line.
 * procStatusFile is a mutable volatile static, read once per call. Every failure (missing file,
 * read error, absent line or a non-numeric or non-positive value) ends in -1, so callers see
 * either a positive count or -1.
 */
package app.qoe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ThreadCounter {

    public static final ThreadCounter INSTANCE = new ThreadCounter();
    public static volatile File procStatusFile = new File("/proc/self/status");

    // Reads the "Threads:" entry of the process status file; -1 when it is missing or invalid.
    public final int countThreads() {
        Object resultObj;
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(procStatusFile), Charsets.UTF_8), 8192);
            Integer parsed;
            try {
                String threadsLine = null;
                // The scan stops at the first matching line. "Threads:\t42" gives "42" after the
                // colon and trim, and then 42.
                Iterator iterator = TextStreamsKt.lineSequence(reader).iterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();
                    if (StringsKt.startsWith(line, "Threads:", false)) {
                        threadsLine = line;
                        break;
                    }
                }
                if (threadsLine != null) {
                    String value = StringsKt.trim(StringsKt.substringAfter(threadsLine, ':', threadsLine)).toString();
                    parsed = StringsKt.toIntOrNull(value);
                } else {
                    parsed = null;
                }
            } catch (Throwable e) {
                // closeFinally closes the reader and attaches any close error to e as suppressed,
                // then the outer catch turns e into a failure.
                CloseableKt.closeFinally(reader, e);
                throw e;
            }
            // On the normal path the reader is closed here, with no primary exception.
            CloseableKt.closeFinally(reader, null);
            resultObj = parsed;
        } catch (Throwable e) {
            resultObj = ResultKt.createFailure(e);
        }
        Integer count = (Integer) (resultObj instanceof Result.Failure ? null : resultObj);
        // Zero, a negative number or null all map to -1.
        if (count != null && count > 0) {
            return count;
        }
        return -1;
    }
}
