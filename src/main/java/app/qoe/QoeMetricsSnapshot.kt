/*
 * Immutable copy of the QoeMetrics counters at one moment, as returned by snapshot().
 */
package app.qoe

data class QoeMetricsSnapshot(
    val produced: Long,
    val enqueued: Long,
    val droppedByReason: Map<QoeMetric, Long>,
    val batchesSucceeded: Long,
    val batchesRetried: Long,
    val batchesRejectedPermanently: Long,
    val queueHighWater: Long
)
