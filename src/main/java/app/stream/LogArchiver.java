package app.stream;

import hb.b_2;
import hb.c_2;
import hb.n_2;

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

import ub.a0_2;
import ub.d0_2;

import w.FileSafetyChecker;

import xc.n0_2;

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
                DiagnosticsExporter.writeDiagnostics$default(diagnosticsExporter, zos, null, 2, null);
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
                if (!a0_2.I(canonicalPath, canonicalRoot.getPath() + File.separator, false, 2, null)) {
                    throw new IllegalStateException("log path escapes process directory");
                }
                String relative = n_2.r(n_2.v(file, canonicalRoot));
                // Only the main, rtc and ijk categories may be archived.
                if (!a0_2.I(relative, "main/", false, 2, null) && !a0_2.I(relative, "rtc/", false, 2, null) && !a0_2.I(relative, "ijk/", false, 2, null)) {
                    throw new IllegalStateException("invalid log category");
                }
                if (d0_2.O(relative, "../", false, 2, null) || d0_2.G0(relative, '/', false, 2, null)) {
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
                    b_2.b(inputStream, zos, 0, 2, null);
                } catch (Throwable th) {
                    copyFailure = th;
                    throw th;
                } finally {
                    c_2.a(inputStream, copyFailure);
                }
                zos.closeEntry();
            }
        } catch (Throwable th) {
            zipFailure = th;
            throw th;
        } finally {
            c_2.a(zos, zipFailure);
        }
        // The zip stream is already closed here, so the renamed file is complete.
        if (!temp.renameTo(output)) {
            n0_2.a("cannot finalize zip");
        }
    }
}
