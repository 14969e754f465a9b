/*
 * Writes ten 120-byte records through a LogWriter with a 300-byte file limit and a cap of two
 * files, flushes them, and checks which rotated files remain, their names and their sizes.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LogWriter's rotation: a file never outgrows its size, and only the newest files stay. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    @Test
    public void filesRotateAtTheSizeLimitAndOnlyTheNewestAreKept() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rotation/main");
        // With a 300-byte limit, two records fill 240 bytes, and a third would make 360, so it
        // opens a new file. Ten records make five files, and keeping two drops the three oldest.
        LogWriter writer = new LogWriter(dir, "main", 300L, 2, Long.MAX_VALUE, 86_400_000L, System::currentTimeMillis,
                EncryptionKeyProvider.Companion.getDEFAULT(), error -> Unit.INSTANCE, event -> Unit.INSTANCE, null, null, path -> false);
        byte[] record = new byte[120];
        Arrays.fill(record, (byte) 'x');
        for (int i = 0; i < 10; i++) {
            assertTrue(writer.enqueue(new DCLocalLogRecord(2, record, false), false));
        }
        // The flush waits up to 2 s so every queued record is on disk before the directory is
        // listed.
        writer.requestFlush(2_000L);

        File[] files = dir.listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName(), file.getName().matches("main-\\d{8}-\\d{6}-\\d{3}-\\d+\\.log"));
            // 240 bytes is exactly two 120-byte records, so every file that remains is full and
            // under the limit.
            assertEquals(240L, file.length());
        }
        assertTrue(writer.isClosed() || !writer.isWritable());
    }
}
