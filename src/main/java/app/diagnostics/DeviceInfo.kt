package app.diagnostics

/**
 * Scope of a log upload task (`log_upload_scope`): the log folders scanned and the loss summary
 * categories written. CRASH also limits the other folders to the crash window.
 */
enum class DeviceInfo(val value: String, val dirNames: List<String>) {
    ALL("all", listOf("main", "rtc", "ijk", "crash")),
    CRASH("crash", listOf("main", "rtc", "ijk", "crash"));

    fun categories(): List<String> = dirNames - "crash"

    fun resolvedName(): String = value

    companion object {
        /** An unknown scope falls back to ALL. */
        fun scope(raw: String): DeviceInfo = entries.firstOrNull { it.value == raw.trim().lowercase() } ?: ALL
    }
}
