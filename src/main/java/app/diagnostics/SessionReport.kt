/*
 * Builds a diagnostic zip archive from a list of log candidates plus a JSON manifest, shrinking
 * the list until the archive fits under a byte cap. pack runs repeated passes of writeZip, each
 * into a new randomly named file in dir. On overflow it deletes that file, keeps a leading part of
 * the candidates and counts the rest as dropped. writeZip streams every entry through
 * LimitedOutputStream, which throws SizeLimitException at the cap, and finishes with
 * manifest.json. Cancellation is polled between entries and buffer reads and unwinds as
 * CancelledException, while other failures are wrapped with their stage and entry path.
 */
package app.diagnostics

import app.stream.DiagnosticsExporter
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both caps are in bytes: 20 shl 20 is 20,971,520 (20 MiB) for normal packs and 8 shl 20 is
 * 8,388,608 for crash scope, and openOutput decides where archive bytes go.
 */
internal class SessionReport @JvmOverloads constructor(
    private val dir: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val defaultLimit: Long = 20L shl 20,
    private val openOutput: (File) -> OutputStream = ::FileOutputStream,
    private val crashLimit: Long = 8L shl 20,
) {

    companion object {
        /** Pack archives: finished or in-progress. */
        fun isPackFile(file: File): Boolean {
            // Directories are rejected even if named like an archive, so deleteStaleArchives only
            // removes regular files.
            if (!file.isFile) return false
            val name = file.name
            return name.endsWith(".zip") || name.endsWith(".zip.tmp")
        }
    }

    /**
     * scopeRaw is written to the manifest as given, while scope picks the size cap, the
     * diagnostics categories and the resolved name; diagnostics may be null, in which case no
     * extra entries precede the logs.
     */
    data class ManifestInfo(
        val requestId: String,
        val scopeRaw: String,
        val scope: DeviceInfo,
        val sdkVersion: String,
        val processIds: List<String>,
        val metadata: Map<String, Any>,
        val logPersist: Map<String, Any>,
        val diagnostics: DiagnosticsExporter?,
    )

    /** Thrown when archive size limit is reached. */
    class SizeLimitException : IOException("zip size limit reached")
    /**
     * Although it is an IOException, writeZip rethrows it ahead of its generic Exception catch so
     * it is never wrapped into PackException.
     */
    class CancelledException : IOException("pack cancelled")

    // Outcome of one zip pass: done, or over the size limit.
    private sealed class PackResult {
        /**
         * bytes is the archive length on disk; completedFiles counts candidates finished before
         * the cap was hit, missing ones included.
         */
        data class Done(val bytes: Long, val missingFiles: Int) : PackResult()
        data class Overflow(val completedFiles: Int) : PackResult()
    }

    // A failure with where it happened (entry, stage) and the missing count so far,
    // carried out of a pass and into the Failed result.
    private class PackException(
        val stage: String,
        val entryPath: String?,
        val missingCount: Int,
        cause: Throwable,
    ) : IOException(cause.message, cause)

    // Remove leftover pack archives.
    fun deleteStaleArchives() {
        /**
         * listFiles returns null if dir is absent, which the safe call skips; failed deletes are
         * swallowed.
         */
        dir.listFiles { file -> isPackFile(file) }
            ?.forEach { runCatching { it.delete() } }
    }

    fun pack(
        collection: DiagCollection,
        info: ManifestInfo,
        isCancelled: () -> Boolean,
    ): ZipResult {
        // Nothing is created on disk when there are no candidates.
        if (collection.candidates.isEmpty()) return ZipResult.Idle
        dir.mkdirs()
        // Crash-time: smaller cap.
        val isCrash = info.scope == DeviceInfo.CRASH
        val limit = if (isCrash) crashLimit else defaultLimit
        // At least one candidate is always kept, so shrinking stops before the list is empty.
        val floor = maxOf(collection.protectedCount, 1)
        var remaining = collection.candidates
        var droppedOffset = 0

        while (true) {
            // Every pass writes a fresh file, and each exit path below deletes it unless it is
            // returned as Packed.
            val fileName = UUID.randomUUID().toString() + ".zip"

            when (val result = try {
                writeZip(File(dir, fileName), remaining, info, droppedOffset, limit, isCancelled)
            } catch (cancelled: CancelledException) {
                File(dir, fileName).delete()
                // Cancellation yields Empty rather than Failed.
                return ZipResult.Empty
            } catch (failure: PackException) {
                File(dir, fileName).delete()
                return ZipResult.Failed(
                    failure.cause ?: failure, failure.stage, failure.entryPath, failure.missingCount)
            } catch (err: Throwable) {
                File(dir, fileName).delete()
                return ZipResult.Failed(err)
            }) {
                is PackResult.Done -> {
                    // A zero-length archive, possible when openOutput writes nothing to disk, is
                    // treated as a failure.
                    if (result.bytes <= 0) {
                        File(dir, fileName).delete()
                        return ZipResult.Failed(IOException("empty zip"))
                    }
                    // Paths cover every packed candidate, including those recorded as missing.
                    val paths = remaining.map { it.logPath }
                    return ZipResult.Packed(
                        File(dir, fileName), result.bytes,
                        remaining.size, droppedOffset, result.missingFiles, paths,
                    )
                }
                is PackResult.Overflow -> {
                    File(dir, fileName).delete()
                    // When the list is already down to the floor, it cannot shrink further.
                    if (remaining.size <= floor) {
                        // Even the floor does not fit: pack without a limit and
                        // report it as too large.
                        return packSingle(remaining, info, droppedOffset, isCancelled)
                    }
                    // Example: with 10 remaining, floor 2 and 4 completed, keep is 4 and
                    // droppedOffset grows by 6. If all 10 completed but the manifest or central
                    // directory overflowed, keep is clamped to 9, so each pass drops at least one.
                    val keep = result.completedFiles
                        .coerceIn(floor, remaining.size - 1)
                    droppedOffset += remaining.size - keep
                    remaining = remaining.take(keep)
                }
            }
        }
    }

    // Packs without a size limit and reports the size as too large; the archive
    // is always deleted.
    private fun packSingle(
        files: List<DiagLogCandidate>,
        info: ManifestInfo,
        droppedOffset: Int,
        isCancelled: () -> Boolean,
    ): ZipResult {
        val fileName = UUID.randomUUID().toString() + ".zip"
        val file = File(dir, fileName)
        return try {
            // Without a real cap the whole archive gets written, so TooLarge can report its actual
            // length.
            when (val result = writeZip(file, files, info, droppedOffset, Long.MAX_VALUE, isCancelled)) {
                is PackResult.Done -> ZipResult.TooLarge(result.bytes)
                is PackResult.Overflow -> ZipResult.TooLarge(file.length())
            }
        } catch (cancelled: CancelledException) {
            ZipResult.Empty
        } catch (failure: PackException) {
            ZipResult.Failed(
                failure.cause ?: failure, failure.stage, failure.entryPath, failure.missingCount)
        } catch (err: Throwable) {
            ZipResult.Failed(err)
        } finally {
            // Runs on every outcome, so this archive never outlives the call.
            file.delete()
        }
    }

    private fun writeZip(
        file: File,
        files: List<DiagLogCandidate>,
        info: ManifestInfo,
        droppedOffset: Int,
        limit: Long,
        isCancelled: () -> Boolean,
    ): PackResult {
        val filesArray = JSONArray()
        var missing = 0
        var completedFiles = 0
        // stage and entryPath track where a failure happened and are copied into PackException.
        var stage = "zip"
        var entryPath: String? = null
        try {
            // ZipOutputStream is closed before raw, and closing writes the central directory
            // through LimitedOutputStream, so the cap can also trip here.
            openOutput(file).use { raw ->
                ZipOutputStream(LimitedOutputStream(raw, limit)).use { zip ->
                    info.diagnostics?.writeDiagnostics(zip, info.scope.categories())

                    for (candidate in files) {
                        if (isCancelled()) throw CancelledException()
                        entryPath = candidate.logPath
                        // Encrypted logs are stored uncompressed, which requires size and CRC
                        // before the data, so a pre-pass reads up to initialLength bytes to
                        // compute them.
                        val checksum = if (candidate.encrypted) {
                            try {
                                checksum(candidate.file, candidate.initialLength, isCancelled)
                            } catch (e: FileNotFoundException) {
                                // A vanished file still gets a manifest row and counts as
                                // completed, so an overflow cut keeps it.
                                filesArray.put(fileJson(candidate, "missing"))
                                completedFiles++
                                missing++
                                continue
                            }
                        } else null
                        val input = try {
                            // The file can disappear between the checksum pass and this open; that
                            // case is also recorded as missing.
                            BufferedInputStream(FileInputStream(candidate.file))
                        } catch (e: FileNotFoundException) {
                            filesArray.put(fileJson(candidate, "missing"))
                            completedFiles++
                            missing++
                            continue
                        }
                        input.use { ins ->
                            if (checksum != null) {
                                val entry = ZipEntry(candidate.logPath).apply {
                                    method = ZipEntry.STORED
                                    // Uses the bytes actually read by checksum, which are fewer
                                    // than initialLength if the file was shorter.
                                    size = checksum.second
                                    compressedSize = checksum.second
                                    crc = checksum.first
                                    time = candidate.lastModified
                                }
                                zip.putNextEntry(entry)
                                val written = copyLimited(ins, zip, checksum.second, isCancelled)
                                // A second read that yields a different byte count would
                                // contradict the declared size, so the pass fails with stage zip
                                // and this entry path.
                                if (written != checksum.second) {
                                    throw IOException(candidate.logPath + " changed while packing")
                                }
                            } else {
                                val entry = ZipEntry(candidate.logPath).apply {
                                    time = candidate.lastModified
                                }
                                zip.putNextEntry(entry)
                                // Plain logs are deflated and truncated at initialLength; a
                                // shorter file just copies less without error.
                                copyLimited(ins, zip, candidate.initialLength, isCancelled)
                            }
                            zip.closeEntry()
                        }
                        filesArray.put(fileJson(candidate, "ok"))
                        completedFiles++
                    }

                    // Write the manifest.
                    stage = "manifest"
                    // Set before building the manifest so failures in it are attributed to
                    // manifest.json.
                    entryPath = "manifest.json"
                    val manifest = JSONObject()
                        .put("requestId", info.requestId)
                        .put("sdkVersion", info.sdkVersion)
                        .put("platform", "android")
                        .put("scope", info.scopeRaw)
                        .put("scopeResolved", info.scope.resolvedName())
                        .put("truncated", droppedOffset > 0)
                        .put("droppedFiles", droppedOffset)
                        .put("missingFiles", missing)
                        .put("processes", JSONArray(info.processIds))
                        .put("logPersist", JSONObject(info.logPersist))
                        .put("createdAt", clock())
                        .put("meta", JSONObject(info.metadata))
                        .put("files", filesArray)
                        .toString().toByteArray(Charsets.UTF_8)

                    zip.putNextEntry(ZipEntry("manifest.json"))
                    zip.write(manifest)
                    zip.closeEntry()
                    // Reset so a failure while closing the streams is reported as stage zip with
                    // no entry.
                    stage = "zip"
                    entryPath = null
                }
            }
        } catch (cancelled: CancelledException) {
            throw cancelled
        } catch (err: SizeLimitException) {
            // Returns the completion count at the moment the cap was hit; the partial file is
            // deleted by the caller.
            return PackResult.Overflow(completedFiles)
        } catch (err: Exception) {
            // Anything else carries its stage and entry.
            throw PackException(stage, entryPath, missing, err)
        }

        // Measured after both streams are closed; a length above the cap is also treated as
        // overflow.
        val length = file.length()
        return if (length > limit) {
            PackResult.Overflow(completedFiles)
        } else {
            PackResult.Done(length, missing)
        }
    }

    /**
     * keyId falls back to unknown for encrypted candidates that have none.
     */
    private fun fileJson(c: DiagLogCandidate, status: String) = JSONObject()
        .put("path", c.logPath)
        .put("length", c.initialLength)
        .put("modified", c.lastModified)
        .put("status", status)
        .put("enc", if (c.encrypted) "slog" else "plain")
        .put("keyId", c.keyId ?: if (c.encrypted) "unknown" else "")

    // Throws CancelledException on request. Returns (crc32, bytes).
    private fun checksum(file: File, length: Long, isCancelled: () -> Boolean): Pair<Long, Long> {
        val crc = CRC32()
        val buf = ByteArray(16 * 1024)
        var bytes = 0L
        BufferedInputStream(FileInputStream(file)).use { ins ->
            while (bytes < length) {
                if (isCancelled()) throw CancelledException()
                // Reads never pass length. Example: length 40,000 with a 16,384-byte buffer reads
                // 16,384, 16,384, then 7,232.
                val read = ins.read(buf, 0, minOf(buf.size.toLong(), length - bytes).toInt())
                // Early end of file stops the loop, so the returned count can be below length;
                // FileNotFoundException from the open above reaches the caller.
                if (read < 0) break
                crc.update(buf, 0, read)
                bytes += read.toLong()
            }
        }
        return crc.value to bytes
    }

    /**
     * Returns bytes copied, stopping at limit or end of input; a limit of 0 copies nothing.
     */
    private fun copyLimited(
        input: InputStream,
        out: java.io.OutputStream,
        limit: Long,
        isCancelled: () -> Boolean,
    ): Long {
        val buf = ByteArray(16 * 1024)
        var remaining = limit
        while (remaining > 0) {
            if (isCancelled()) throw CancelledException()
            val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (read < 0) break
            out.write(buf, 0, read)
            remaining -= read
        }
        return limit - remaining
    }

    // Counts bytes written and throws SizeLimitException once the limit would be exceeded.
    private class LimitedOutputStream(
        out: java.io.OutputStream,
        private val limit: Long,
    ) : FilterOutputStream(out) {
        /**
         * Counts only bytes this stream accepted.
         */
        private var written = 0L

        override fun write(b: Int) {
            // The check runs before writing, so nothing past the cap reaches out: with limit 100
            // and 95 written, a 10-byte write throws and the count stays 95.
            if (written + 1 > limit) throw SizeLimitException()
            out.write(b)
            written += 1
        }

        /**
         * Overridden so whole buffers pass to out in one call instead of the per-byte loop of
         * FilterOutputStream.
         */
        override fun write(buf: ByteArray, offset: Int, length: Int) {
            if (written + length > limit) throw SizeLimitException()
            out.write(buf, offset, length)
            written += length
        }
    }
}
