/*
 * Wraps a QoE record with its enqueue time and install id.
 */
package app.qoe

internal data class QoeQueuedRecord(
    val record: QoeRecord,
    val enqueuedAtMs: Long,
    val installId: String
)
