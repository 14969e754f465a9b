/*
 * Keeps thread-safe counters for the QoE pipeline: records produced and enqueued, drops per
 * QoeMetric reason, batch outcomes, and the largest buffer size seen. Any thread may call the
 * record methods, and snapshot copies every counter into an immutable QoeMetricsSnapshot, which
 * logSummary prints.
 */
package app.qoe

import app.stream.Logger
import java.util.concurrent.atomic.AtomicLong

class QoeMetrics {
    private val produced = AtomicLong()
    private val enqueued = AtomicLong()
    /**
     * Holds one counter for every QoeMetric entry from the start, so the getValue call in
     * recordDropped always finds its reason.
     */
    private val droppedByReason = QoeMetric.entries.associateWith { AtomicLong() }
    private val batchesSucceeded = AtomicLong()
    private val batchesRetried = AtomicLong()
    private val batchesRejected = AtomicLong()
    private val queueHighWater = AtomicLong()

    fun recordProduced() {
        produced.incrementAndGet()
    }

    fun recordEnqueued(bufferSize: Int) {
        enqueued.incrementAndGet()
        updateQueueHighWater(bufferSize.toLong())
    }

    fun recordDropped(reason: QoeMetric, count: Int = 1) {
        // Zero or negative counts are ignored, so no drop counter goes down.
        if (count <= 0) return
        droppedByReason.getValue(reason).addAndGet(count.toLong())
    }

    fun recordSucceededBatch() {
        batchesSucceeded.incrementAndGet()
    }

    fun recordRetriedBatch() {
        batchesRetried.incrementAndGet()
    }

    fun recordRejectedBatch() {
        batchesRejected.incrementAndGet()
    }

    /**
     * Each counter is read on its own, so a snapshot taken while other threads record may mix
     * values from slightly different moments.
     */
    fun snapshot(): QoeMetricsSnapshot = QoeMetricsSnapshot(
        produced = produced.get(),
        enqueued = enqueued.get(),
        droppedByReason = droppedByReason.mapValues { it.value.get() },
        batchesSucceeded = batchesSucceeded.get(),
        batchesRetried = batchesRetried.get(),
        batchesRejectedPermanently = batchesRejected.get(),
        queueHighWater = queueHighWater.get()
    )

    fun logSummary(reason: String) {
        val snapshot = snapshot()
        Logger.debug(
            "QoeMetrics",
            "qoe metrics reason=$reason produced=${snapshot.produced} enqueued=${snapshot.enqueued} " +
                "dropped=${snapshot.droppedByReason} batchSuccess=${snapshot.batchesSucceeded} " +
                "batchRetry=${snapshot.batchesRetried} batchRejected=${snapshot.batchesRejectedPermanently} " +
                "queueHighWater=${snapshot.queueHighWater}"
        )
    }

    private fun updateQueueHighWater(value: Long) {
        // This compare-and-set loop only raises the mark. With 5 stored and 8 offered it stores 8,
        // but if another thread stores 10 first, the CAS fails, the retry reads 10 and returns.
        while (true) {
            val current = queueHighWater.get()
            if (value <= current) return
            if (queueHighWater.compareAndSet(current, value)) return
        }
    }
}
