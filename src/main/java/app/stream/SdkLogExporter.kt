/*
 * Exports the SDK's local logs as a single zip and reports its path or an error to a callback on
 * the main thread. The entry point hops to the main thread, and an AtomicBoolean admits one export
 * at a time. The work runs on one daemon thread: it takes a lease from LocalLogManager, zips the
 * non-empty files through a temp name, deletes other zips and releases the lease. The result is
 * posted back to the main thread, and the exported zip is deleted five minutes later.
 */
package app.stream

import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SDKLogExporter {
    /**
     * Set while an export is in flight; runExport's finally clears it even when the export fails.
     */
    private val exporting = AtomicBoolean(false)
    /**
     * A single thread runs exports in submission order, and it is a daemon so it does not keep the
     * JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dc-log-export").apply { isDaemon = true }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun exportLogs(callback: LogExportCallback) {
        runOnMainThread { startExport(callback) }
    }

    private fun startExport(callback: LogExportCallback) {
        val sdkDir = LocalLogManager.currentExportFile()
        if (sdkDir == null) {
            notifyCallback(callback, null, buildError("SDK 尚未初始化，无法定位日志目录"))
            return
        }

        // A second request is rejected with 1005 while one is running; the flag is only set after
        // the directory check passes.
        if (!exporting.compareAndSet(false, true)) {
            notifyCallback(callback, null, DCPlayerError(1005, "已有日志导出任务正在执行"))
            return
        }

        executor.execute { runExport(sdkDir, callback) }
    }

    private fun runExport(sdkDir: File, callback: LogExportCallback) {
        var exportedFile: File? = null
        var leaseSession: ClosableResource? = null
        var error: DCPlayerError? = null
        try {
            // Leftover .zip.tmp files from earlier runs are removed first.
            cleanTempFiles(sdkDir)
            val session = LocalLogManager.startExport()
                ?: throw LeaseUnavailableException()
            leaseSession = session
            val archiveInput = session.resource
            // Empty files are skipped; if none remain, the export fails with 1004.
            val files = archiveInput.files.filter { it.length() > 0L }
            if (files.isEmpty()) throw NoLogFilesException()

            val exportDir = sdkDir
            exportDir.mkdirs()
            if (!exportDir.isDirectory) throw IllegalStateException("cannot create export directory")
            val timestamp = buildTimestamp()
            // A millisecond timestamp plus eight UUID characters keeps names distinct across quick
            // repeated exports.
            val suffix = UUID.randomUUID().toString().take(8)
            val name = "dcCloudSDK-2.2.1-$timestamp-$suffix.zip"
            val tempFile = File(exportDir, "$name.tmp")
            val targetFile = File(exportDir, name)

            try {
                LogArchiver.instance.zipLogs(
                    tempFile,
                    targetFile,
                    archiveInput.name,
                    archiveInput.directory,
                    files,
                    DiagnosticsExporter(archiveInput.name, archiveInput.metadata)
                )
            } catch (error: Throwable) {
                // The partial temp file is removed before the failure reaches the outer handler,
                // which maps it to 3002.
                tempFile.delete()
                throw error
            }

            // Other zips in the directory are deleted only after a successful export, so earlier
            // exports do not pile up.
            exportDir.listFiles { file -> isOtherZipFile(targetFile, file) }
                ?.forEach(::deleteFileQuietly)
            exportedFile = targetFile
        } catch (e: LeaseUnavailableException) {
            error = DCPlayerError(1005, "已有日志导出或回捞任务正在执行")
        } catch (e: NoLogFilesException) {
            error = buildError("没有可导出的本地日志")
        } catch (e: Throwable) {
            error = DCPlayerError(3002, "本地日志导出失败: ${e.message ?: e.javaClass.simpleName}", e)
        } finally {
            // This runs on every path, so the lease is closed and the next export can start.
            releaseSession(leaseSession)
            exporting.set(false)
        }

        // Copied to vals so the posted lambda captures fixed values instead of the mutable vars.
        val resultFile = exportedFile
        val resultError = error
        runOnMainThread { finishExport(callback, resultFile, resultError) }
    }

    private fun finishExport(callback: LogExportCallback, file: File?, error: DCPlayerError?) {
        notifyCallback(callback, file?.absolutePath, error)
        // On success, the zip is deleted 300000 ms (five minutes) later, so the caller has that
        // long to copy or upload it.
        file?.let { exportFile ->
            mainHandler.postDelayed({ deleteFileQuietly(exportFile) }, 5 * 60 * 1_000L)
        }
    }

    private class LeaseUnavailableException : IllegalStateException()

    private class NoLogFilesException : IllegalStateException()

    /**
     * Close errors are logged rather than thrown, and the export flag is cleared regardless.
     */
    private fun releaseSession(session: ClosableResource?) {
        try {
            session?.close()
        } catch (error: Throwable) {
            Logger.warn("SDKLogExport", "release export lease failed: ${error.message}")
        } finally {
            exporting.set(false)
        }
    }

    private fun cleanTempFiles(sdkDir: File) {
        sdkDir.listFiles { file -> isTempZip(file) }
            ?.forEach(::deleteFileQuietly)
    }

    /**
     * Public cleanup that removes both finished zips and temp files from the given directory.
     */
    fun cleanExportZips(sdkDir: File) {
        sdkDir.listFiles { file -> file.isExportArtifact() }
            ?.forEach(::deleteFileQuietly)
    }

    private fun File.isExportArtifact(): Boolean =
        isFile && (name.endsWith(".zip") || name.endsWith(".zip.tmp"))

    private fun isTempZip(file: File): Boolean =
        file.isFile && file.name.endsWith(".zip.tmp")

    /**
     * The new target is excluded so that post-export cleanup keeps it.
     */
    private fun isOtherZipFile(target: File, candidate: File): Boolean =
        candidate.isFile && candidate.extension == "zip" && candidate != target

    /**
     * Delete failures are ignored; a file that cannot be removed simply remains.
     */
    private fun deleteFileQuietly(file: File) {
        runCatching { file.delete() }
    }

    /**
     * Exceptions thrown by the callback are swallowed so they cannot break the exporter's flow.
     */
    private fun notifyCallback(callback: LogExportCallback, message: String?, error: DCPlayerError?) {
        runCatching { callback.onResult(message, error) }
    }

    private fun buildError(message: String): DCPlayerError =
        DCPlayerError(1004, message)

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the output is date, time, then
     * milliseconds.
     */
    private fun buildTimestamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())

    /**
     * Runs the block inline when already on the main looper and posts it otherwise, so callback
     * results are delivered on the main thread.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
