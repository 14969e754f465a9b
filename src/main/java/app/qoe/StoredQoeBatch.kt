/*
 * Immutable record of one stored batch: its id, payload text, event count, millisecond timestamps
 * and a priority.
 */
package app.qoe

internal data class StoredQoeBatch(
    val batchId: String,
    val payload: String,
    val eventCount: Int,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val nextAttemptAtMs: Long,
    val priority: Int,
)
