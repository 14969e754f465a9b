package app.diagnostics;

import android.system.ErrnoException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

import wa.m0;

// 解析异常链中的 errno 数字码：先查 ErrnoException 真码，再从异常消息中按 errno 码名解析。
public final class ErrnoResolver {
    public static final ErrnoResolver instance = new ErrnoResolver();
    public static final Map<String, Integer> errnoByName = m0.l(
        va.n_2.a("EPERM", Integer.valueOf(1)),
        va.n_2.a("ENOENT", Integer.valueOf(2)),
        va.n_2.a("EIO", Integer.valueOf(5)),
        va.n_2.a("EBADF", Integer.valueOf(9)),
        va.n_2.a("EAGAIN", Integer.valueOf(11)),
        va.n_2.a("ENOMEM", Integer.valueOf(12)),
        va.n_2.a("EACCES", Integer.valueOf(13)),
        va.n_2.a("EBUSY", Integer.valueOf(16)),
        va.n_2.a("EEXIST", Integer.valueOf(17)),
        va.n_2.a("ENOTDIR", Integer.valueOf(20)),
        va.n_2.a("EISDIR", Integer.valueOf(21)),
        va.n_2.a("EINVAL", Integer.valueOf(22)),
        va.n_2.a("ENFILE", Integer.valueOf(23)),
        va.n_2.a("EMFILE", Integer.valueOf(24)),
        va.n_2.a("EFBIG", Integer.valueOf(27)),
        va.n_2.a("ENOSPC", Integer.valueOf(28)),
        va.n_2.a("EROFS", Integer.valueOf(30)),
        va.n_2.a("ENAMETOOLONG", Integer.valueOf(36)),
        va.n_2.a("EDQUOT", Integer.valueOf(122))
    );

    // 匹配消息中的 errno 码名（如 ENOENT）。
    public static final ub.n_2 errnoPattern = new ub.n_2("\\b(E[A-Z]{2,})\\b");

    /**
     * Returns the errno from the first cause in the chain that yields one, or -1. The depth cap of
     * 8 keeps a cyclic or very deep cause chain from looping forever.
     */
    public final int errnoOf(Throwable e) {
        int depth = 0;
        Throwable cur = e;
        // 沿 cause 链最多查 8 层。
        while (cur != null && depth < 8) {
            // A real ErrnoException code is used before any parsing of this cause's message.
            ErrnoException errnoException = cur instanceof ErrnoException ? (ErrnoException) cur : null;
            if (errnoException != null) return errnoException.errno;

            String raw = cur.getMessage();
            Integer byCode = null;
            if (raw != null) {
                for (Iterator iterator = ub.n_2.f(errnoPattern, raw, 0, 2, null).iterator(); iterator.hasNext();) {
                    ub.i_2 group = (ub.i_2) iterator.next();
                    // A captured name not in errnoByName gives null, and the scan moves on to the
                    // next match.
                    byCode = (Integer) errnoByName.get(group.b().get(1));
                    if (byCode != null) break;
                }
            }
            // A name found in the message wins over the FileNotFoundException default, so a
            // message naming EACCES gives 13, not 2.
            if (byCode != null) return byCode.intValue();
            // FileNotFoundException 视为 ENOENT。
            if (cur instanceof FileNotFoundException) return 2;
            cur = cur.getCause();
            depth++;
        }
        return -1;
    }
}
