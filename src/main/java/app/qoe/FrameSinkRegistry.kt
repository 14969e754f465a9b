/*
 * A bounded FIFO queue of QoE records whose every operation runs under one lock. offer appends a
 * record, and when the queue is full it first evicts one record by priority. pollBatch takes
 * records from the head, discards expired ones and stops at the first record whose install id
 * differs from the first record in the batch, so every batch has one install id. evictExpired
 * sweeps the whole queue for stale records, and the reporter callback counts expiry and capacity
 * drops.
 */
package app.qoe

import app.stream.Logger
import java.util.ArrayDeque

internal class FrameSinkRegistry(
    capacity: Int,
    private val maxAgeMillis: Long = 86_400_000L,
    private val reporter: (QoeMetric, Int) -> Unit = { _, _ -> },
) {
    private val lock = Any()
    // A capacity of zero or less is raised to 1, so the queue always holds at least one record.
    private val capacity = capacity.coerceAtLeast(1)
    private val queue = ArrayDeque<QoeQueuedRecord>()

    fun size(): Int = synchronized(lock) { queue.size }

    fun offer(record: QoeRecord, nowMs: Long, installId: String): Boolean = synchronized(lock) {
        // A full queue accepts the new record only if makeRoom removes another record first. The
        // reporter and logger calls inside makeRoom therefore run while the lock is held.
        if (queue.size >= capacity && !makeRoom(record)) return@synchronized false
        queue.addLast(QoeQueuedRecord(record, nowMs, installId))
        true
    }

    fun pollBatch(maxSize: Int, nowMs: Long, ttlMs: Long): List<QoeQueuedRecord> {
        val records = ArrayList<QoeQueuedRecord>(maxSize.coerceAtLeast(0))
        var expired = 0
        synchronized(lock) {
            // The caller's TTL is capped by maxAgeMillis and kept at 1 ms or more. For example, a
            // two-day TTL with the default one-day maximum gives 86,400,000 ms.
            val effectiveTtlMs = minOf(ttlMs, maxAgeMillis).coerceAtLeast(1L)
            while (queue.isNotEmpty() && records.size < maxSize) {
                val record = queue.peekFirst()
                // Expired head records are removed without counting toward maxSize. Only records
                // that reach the head are checked, so stale records behind an install-id break
                // stay for later.
                if (nowMs - record.enqueuedAtMs > effectiveTtlMs) {
                    queue.removeFirst()
                    expired++
                    continue
                }
                // The loop stops instead of skipping, which keeps records from different installs
                // in queue order for the next poll.
                if (records.isNotEmpty() &&
                    record.installId != records.first().installId
                ) break
                records.add(queue.removeFirst())
            }
        }
        // Reporting and logging happen after the lock is released. A maxSize of zero or less
        // returns an empty list and expires nothing.
        if (expired > 0) {
            reporter(QoeMetric.RECORD_EXPIRED, expired)
            Logger.warn(TAG, "drop expired qoe records: count=$expired")
        }
        return records
    }

    fun evictExpired(nowMs: Long, ttlMs: Long): Int {
        val effectiveTtlMs = minOf(ttlMs, maxAgeMillis).coerceAtLeast(1L)
        var expired = 0
        synchronized(lock) {
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                // Unlike pollBatch, this sweep checks every record, not only those at the head.
                if (nowMs - iterator.next().enqueuedAtMs > effectiveTtlMs) {
                    iterator.remove()
                    expired++
                }
            }
        }
        if (expired > 0) {
            reporter(QoeMetric.RECORD_EXPIRED, expired)
            Logger.warn(TAG, "drop expired offline qoe records: count=$expired")
        }
        return expired
    }

    // Records are evicted in this order: the oldest period report, then the oldest droppable
    // record, and then the oldest record overall. The last case is allowed only when the incoming
    // record is not droppable. For example, a queue full of errors that receives another error
    // drops its oldest error, while an incoming plain event is rejected instead.
    private fun makeRoom(record: QoeRecord): Boolean {
        var victimIndex = queue.indexOfFirst { it.record.type == EventType.PERIOD_REPORT }
        if (victimIndex < 0) {
            victimIndex = queue.indexOfFirst { it.isDroppable() }
        }
        if (victimIndex < 0 && record.isDroppable()) {
            reporter(QoeMetric.QUEUE_CAPACITY, 1)
            Logger.warn(TAG, "reject qoe record by priority: type=${record.type.label}, eventType=${record.eventType ?: ""}")
            return false
        }
        val victim = removeAt(if (victimIndex < 0) 0 else victimIndex)
        reporter(QoeMetric.QUEUE_CAPACITY, 1)
        Logger.warn(TAG, "drop qoe record by priority: type=${victim.record.type.label}, eventType=${victim.record.eventType ?: ""}")
        return true
    }

    // ArrayDeque has no indexed removal, so the iterator walks the queue to the position.
    private fun removeAt(index: Int): QoeQueuedRecord {
        val iterator = queue.iterator()
        var current = 0
        while (iterator.hasNext()) {
            val record = iterator.next()
            if (current == index) {
                iterator.remove()
                return record
            }
            current++
        }
        throw IndexOutOfBoundsException("index=$index, size=${queue.size}")
    }

    private fun QoeQueuedRecord.isDroppable(): Boolean = record.isDroppable()

    // Because && binds tighter than ||, this is read as period report, or an event that is not an
    // error.
    private fun QoeRecord.isDroppable(): Boolean = type == EventType.PERIOD_REPORT ||
        type == EventType.EVENT && !isError()

    companion object {
        private const val TAG = "QoeQueue"
    }
}
