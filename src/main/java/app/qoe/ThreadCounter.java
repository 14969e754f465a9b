package app.qoe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import ub.d0_2;

import va.i_2;

public final class ThreadCounter {

    public static final ThreadCounter INSTANCE = new ThreadCounter();
    /**
     * Public, volatile and non-final, so the file can be replaced. It is read again on every call.
     */
    public static volatile File procStatusFile = new File("/proc/self/status");

    // Reads the "Threads:" entry of the process status file; -1 when it is missing or invalid.
    public final int countThreads() {
        Object resultObj;
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(procStatusFile), ub.c_2.b), 8192);
            Integer parsed;
            try {
                String threadsLine = null;
                Iterator iterator = hb.q_2.c(reader).iterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();
                    if (ub.a0_2.I(line, "Threads:", false, 2, null)) {
                        threadsLine = line;
                        break;
                    }
                }
                if (threadsLine != null) {
                    String value = d0_2.a1(d0_2.L0(threadsLine, ':', null, 2, null)).toString();
                    parsed = ub.z_2.o(value);
                } else {
                    parsed = null;
                }
            } catch (Throwable e) {
                // The reader is closed on both paths. A read error is rethrown after closing and
                // then becomes a failure result below.
                hb.c_2.a(reader, e);
                throw e;
            }
            hb.c_2.a(reader, null);
            resultObj = i_2.b(parsed);
        } catch (Throwable e) {
            resultObj = i_2.b(va.j_2.a(e));
        }
        // A read failure, a missing line, an unparsable value or a count of zero or less all give
        // -1.
        Integer count = (Integer) (i_2.f(resultObj) ? null : resultObj);
        if (count != null && count > 0) {
            return count;
        }
        return -1;
    }
}
