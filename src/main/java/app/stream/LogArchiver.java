package app.stream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import w.FileSafetyChecker;

/**
 * Packs log files into a zip, writing to temp first and renaming it to output only after every
 * entry has been written.
 */
public final class LogArchiver {

    public static final LogArchiver instance = new LogArchiver();

    public final void zipLogs(File temp, File output, String entryPrefix, File internalRoot, List files, DiagnosticsExporter diagnosticsExporter) throws IOException {
        temp.getClass();
        output.getClass();
        entryPrefix.getClass();
        internalRoot.getClass();
        files.getClass();
        File it = temp.getParentFile();
        if (it != null) {
            it.mkdirs();
        }
        // Taken once so every file is checked against the same resolved root.
        File canonicalRoot = internalRoot.getCanonicalFile();
        final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        Throwable zipFailure = null;
        try {
            // Diagnostics, when an exporter is given, are written before any log file.
            if (diagnosticsExporter != null) {
                DiagnosticsExporter.writeDiagnosticsWithDefaults(diagnosticsExporter, zos, null, 2, null);
            }
            Iterator it3 = files.iterator();
            while (it3.hasNext()) {
                File originalFile = (File) it3.next();
                File file = originalFile.getCanonicalFile();
                // Any rejected file throws and aborts the whole archive; output is not touched,
                // since the rename runs only after the loop.
                if (!originalFile.isFile() || FileSafetyChecker.INSTANCE.isUnsafe(originalFile)) {
                    throw new IllegalStateException("invalid log file");
                }
                String canonicalPath = file.getPath();
                canonicalPath.getClass();
                // 文件必须位于根目录之内
                if (!StringsKt.startsWith(canonicalPath, canonicalRoot.getPath() + File.separator, false)) {
                    throw new IllegalStateException("log path escapes process directory");
                }
                String relative = FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(file, canonicalRoot));
                // Only the main, rtc and ijk categories may be archived.
                if (!StringsKt.startsWith(relative, "main/", false) && !StringsKt.startsWith(relative, "rtc/", false) && !StringsKt.startsWith(relative, "ijk/", false)) {
                    throw new IllegalStateException("invalid log category");
                }
                if (StringsKt.contains(relative, "../", false) || StringsKt.startsWith(relative, '/', false)) {
                    throw new IllegalStateException("invalid zip entry");
                }
                // Entry names are the prefix plus the path relative to the root.
                ZipEntry entry = new ZipEntry(entryPrefix + "/" + relative);
                entry.setTime(file.lastModified());
                zos.putNextEntry(entry);
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                // The failure is kept so the closing call in finally receives it.
                Throwable copyFailure = null;
                try {
                    ByteStreamsKt.copyTo(inputStream, zos, 8192);
                } catch (Throwable th) {
                    copyFailure = th;
                    throw th;
                } finally {
                    CloseableKt.closeFinally(inputStream, copyFailure);
                }
                zos.closeEntry();
            }
        } catch (Throwable th) {
            zipFailure = th;
            throw th;
        } finally {
            CloseableKt.closeFinally(zos, zipFailure);
        }
        // The zip stream is already closed here, so the renamed file is complete.
        if (!temp.renameTo(output)) {
            throw new IllegalStateException("cannot finalize zip");
        }
    }
}
