package app.qoe

/**
 * QoeTombstone is nullable; TombstoneDecoder.decode returns null for malformed payloads.
 */
data class QoeProcessExit(
    val reason: Int,
    val status: Int,
    val timestampMs: Long,
    val tombstone: QoeTombstone?,
    val anr: QoeAnr?,
)
