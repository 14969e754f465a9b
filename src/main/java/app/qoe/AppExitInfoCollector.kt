/*
 * Looks up why a given process last ended, using the platform's historical exit records, which
 * exist from Android 11 (API R). findExitReason checks the pid and API level and turns any
 * exception into null. buildExitReason picks the newest matching record. For native crashes and
 * ANRs it reads the attached trace through readStreamBytes under a size cap, then passes it to
 * TombstoneDecoder or ThreadDumpParser. A failed trace read drops only that detail, and the exit
 * itself is still returned.
 */
package app.qoe

import android.os.Build

internal class AppExitInfoCollector(context: android.content.Context): SampleFactory
{
    override fun findExitReason(pid: Int, sinceMs: Long): QoeProcessExit?
    {
        if (pid <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            return null
        }

        return runCatching()
        {
            buildExitReason(pid, sinceMs)
        }.getOrNull()
    }

    // Keeps the application context rather than the one passed in, so an Activity given to the
    // constructor is not retained.
    private val context: android.content.Context = context.applicationContext

    companion object COMPANION
    {
        private const val maximumTraceBytes = 4 * 1024 * 1024

        private const val maximumAnrTraceBytes = 2 * 1024 * 1024

        private const val streamBufferSize = 16 * 1024
    }

    private fun buildExitReason(pid: Int, sinceMs: Long): QoeProcessExit?
    {
        val manager: android.app.ActivityManager = context.getSystemService(android.app.ActivityManager::class.java) ?: return null

        // A null package name means this app's own package. At most 8 records are requested, then
        // narrowed to this pid at or after sinceMs, so an exit older than sinceMs yields null.
        val exits: List<android.app.ApplicationExitInfo> = manager.getHistoricalProcessExitReasons(null, pid, 8)
            .filter { it.pid == pid && it.timestamp >= sinceMs }

        val latest: android.app.ApplicationExitInfo = exits.maxByOrNull { it.timestamp } ?: return null

        var tombstoneInfo: QoeTombstone? = null
        var anrInfo: QoeAnr? = null

        // Tombstone traces are read only on Android 12 (API S) and later, and a read or decode
        // failure leaves tombstoneInfo null.
        if (latest.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            tombstoneInfo = runCatching()
            {
                latest.traceInputStream?.use()
                { tomb ->
                    val raw: ByteArray = readStreamBytes(tomb, maximumTraceBytes)
                    TombstoneDecoder.decode(raw)
                }
            }.getOrNull()
        }

        if (latest.reason == android.app.ApplicationExitInfo.REASON_ANR)
        {
            anrInfo = runCatching()
            {
                latest.traceInputStream?.use()
                { trace ->
                    val buf: ByteArray = readStreamBytes(trace, maximumAnrTraceBytes)
                    // A trace cut at the 2 MiB cap may end in the middle of a character, and UTF-8
                    // decoding then yields a replacement character there.
                    ThreadDumpParser.parseMainThreadReport(buf.toString(Charsets.UTF_8))
                }
            }.getOrNull()
        }

        return QoeProcessExit(latest.reason, latest.status, latest.timestamp, tombstoneInfo, anrInfo)
    }

    @Throws(java.io.IOException::class)
    private fun readStreamBytes(input: java.io.InputStream, limit: Int): ByteArray
    {
        val stream: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream()
        val buffer: ByteArray = ByteArray(streamBufferSize)

        while (stream.size() < limit)
        {
            // Each read asks only for the bytes still allowed, so the result never exceeds limit.
            // With the 16 KiB buffer, filling 2 MiB takes at least 128 reads. A negative count
            // means end of stream.
            val read: Int = input.read(buffer, 0, minOf(buffer.size, limit - stream.size()))

            if (read < 0)
            {
                break
            }
            stream.write(buffer, 0, read)
        }

        return stream.toByteArray()
    }
}
