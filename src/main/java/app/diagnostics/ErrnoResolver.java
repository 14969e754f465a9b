/*
 * Turns an exception into a numeric errno for diagnostics, walking the cause chain and returning
 * -1 when nothing in it is recognised.
 */
package app.diagnostics;

import android.system.ErrnoException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

// 解析异常链中的 errno 数字码：先查 ErrnoException 真码，再从异常消息中按 errno 码名解析。
public final class ErrnoResolver {
    public static final ErrnoResolver instance = new ErrnoResolver();
    /**
     * Only names listed here are recognised in messages; any other E-prefixed token is skipped
     * even if it looks like an errno.
     */
    public static final Map<String, Integer> errnoByName = MapsKt.mapOf(
        TuplesKt.to("EPERM", Integer.valueOf(1)),
        TuplesKt.to("ENOENT", Integer.valueOf(2)),
        TuplesKt.to("EIO", Integer.valueOf(5)),
        TuplesKt.to("EBADF", Integer.valueOf(9)),
        TuplesKt.to("EAGAIN", Integer.valueOf(11)),
        TuplesKt.to("ENOMEM", Integer.valueOf(12)),
        TuplesKt.to("EACCES", Integer.valueOf(13)),
        TuplesKt.to("EBUSY", Integer.valueOf(16)),
        TuplesKt.to("EEXIST", Integer.valueOf(17)),
        TuplesKt.to("ENOTDIR", Integer.valueOf(20)),
        TuplesKt.to("EISDIR", Integer.valueOf(21)),
        TuplesKt.to("EINVAL", Integer.valueOf(22)),
        TuplesKt.to("ENFILE", Integer.valueOf(23)),
        TuplesKt.to("EMFILE", Integer.valueOf(24)),
        TuplesKt.to("EFBIG", Integer.valueOf(27)),
        TuplesKt.to("ENOSPC", Integer.valueOf(28)),
        TuplesKt.to("EROFS", Integer.valueOf(30)),
        TuplesKt.to("ENAMETOOLONG", Integer.valueOf(36)),
        TuplesKt.to("EDQUOT", Integer.valueOf(122))
    );

    // 匹配消息中的 errno 码名（如 ENOENT）。
    public static final Regex errnoPattern = new Regex("\\b(E[A-Z]{2,})\\b");

    /**
     * Returns -1 after eight throwables or when the chain ends; the depth cap also stops a cause
     * chain that loops back on itself.
     */
    public final int errnoOf(Throwable e) {
        int depth = 0;
        Throwable cur = e;
        // 沿 cause 链最多查 8 层。
        while (cur != null && depth < 8) {
            ErrnoException errnoException = cur instanceof ErrnoException ? (ErrnoException) cur : null;
            if (errnoException != null) return errnoException.errno;

            String raw = cur.getMessage();
            Integer byCode = null;
            if (raw != null) {
                // Tokens are scanned left to right and the first one found in the map wins: for
                // the message EFOO then ENOSPC, the unknown EFOO is skipped and 28 is returned.
                // Word boundaries reject names joined to letters, digits or underscores.
                for (Iterator iterator = errnoPattern.findAll(raw, 0).iterator(); iterator.hasNext();) {
                    MatchResult group = (MatchResult) iterator.next();
                    byCode = (Integer) errnoByName.get(group.getGroupValues().get(1));
                    if (byCode != null) break;
                }
            }
            // The message is checked before the FileNotFoundException fallback, so such an
            // exception whose message names EACCES yields 13, not 2.
            if (byCode != null) return byCode.intValue();
            // FileNotFoundException 视为 ENOENT。
            if (cur instanceof FileNotFoundException) return 2;
            cur = cur.getCause();
            depth++;
        }
        return -1;
    }
}
