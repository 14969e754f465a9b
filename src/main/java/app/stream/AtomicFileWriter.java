/*
 * Writes a string as UTF-8 into a temporary file beside the target, then renames it onto the
 * target. It returns whether the rename succeeded, returns false when the target has no parent
 * directory, and rethrows any I/O error unchecked.
 */
package app.stream;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public abstract class AtomicFileWriter {
    public static final boolean writeFileAtomically(File targetFile, String content) {
        try {
            File parent = targetFile.getParentFile();
            if (parent == null) return false;

            boolean unused = parent.mkdirs();

            // Creating the temp file in the target's own directory keeps the later rename within
            // one directory.
            File tmpFile = File.createTempFile("." + targetFile.getName() + ".", ".tmp", parent);

            try {
                File temp = tmpFile;
                FilesKt.writeText(temp, content, Charsets.UTF_8);

                // When renaming onto an existing file fails, the target is deleted and one more
                // rename decides the result.
                if (!tmpFile.renameTo(targetFile)) {
                    targetFile.delete();
                    return tmpFile.renameTo(targetFile);
                }

                return true;
            } finally {
                // Removes the temp file whenever the rename did not consume it, including when
                // writing threw.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
