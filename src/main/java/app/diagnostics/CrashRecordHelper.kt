/*
 * Names crash exit reasons and picks a process's newest exit record after a cutoff.
 */
package app.diagnostics

import android.app.ApplicationExitInfo

/**
 * 崩溃记录处理的纯逻辑。
 */
object CrashRecordHelper {

    fun lastHandledKey(processName: String) = "last_handled_ts:$processName"

    fun crashTypeName(rawReason: Int): String? = when (rawReason) {
        ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
        else -> null
    }

    /**
     * The cutoff is exclusive: a record stamped exactly sinceTimestamp is skipped; returns null
     * when nothing qualifies.
     */
    fun findLatestRecord(records: List<CrashExitRecord>, processName: String, sinceTimestamp: Long): CrashExitRecord? {
        return records.filter { it.processName == processName && it.timestampMs > sinceTimestamp }
            .maxByOrNull { it.timestampMs }
    }
}
