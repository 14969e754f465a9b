/*
 * Buffers log records from concurrent writers, plus control outcomes, for one consumer thread, and
 * caps the records by count and by payload bytes. tryWrite reserves usage by compare-and-set, may
 * evict a queued record, and adds each drop to a loss total that takeLoss hands out and resets.
 * drain parks until there is work, a wake signal or a failure, and refunds usage for each record
 * it takes. Each slot is claimed by nulling its reference, so drain, eviction and fail never
 * deliver one entry twice.
 */
package app.stream

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport

/** Bounded queue of log records and control outcomes, drained by a single consumer thread. */
internal class FrameQueue(
    private val capacity: Int = 2048,
    private val maxBytes: Long = 2L * 1024 * 1024,
) {
    /** Queue entry whose outcome can be claimed at most once. */
  private class Slot(outcome: Outcome) {
        val value = AtomicReference<Outcome?>(outcome)
    }

    private data class Usage(val records: Int = 0, val bytes: Long = 0)

    private val items = ConcurrentLinkedQueue<Slot>()
    /**
     * Counts and bytes of queued records only; control outcomes are never reserved here.
     */
    private val usage = AtomicReference(Usage())
    private val loss = AtomicReference(DCLogLoss.EMPTY)
    private val gate = AcquireGate()
    private val lock = Any()
    private val wakeSignal = AtomicBoolean(false)
    @Volatile private var consumerThread: Thread? = null
    @Volatile private var failure: Throwable? = null

    fun offer(outcome: Outcome.Success): Boolean {
        // Shares lock with fail. An offer either lands before fail empties the queue and is
        // returned there, or it sees failure and fails its latch.
        synchronized(lock) {
            failure?.let { outcome.latch.offerResult(LoadResult.Failed(it)); return false }
            if (outcome is Outcome.Empty) gate.closeAndDrain()
            items.offer(Slot(outcome))
            wakeConsumer()
            return true
        }
    }

    fun drain(out: MutableList<Outcome>, max: Int, wait: Boolean) {
        if (wait) {
            consumerThread = Thread.currentThread()
            try {
                // The thread is registered before this check, and wakeConsumer sets wakeSignal
                // before unpark, so a wake-up between the check and park is not lost. The loop
                // also absorbs spurious returns from park.
                while (items.isEmpty() && !wakeSignal.getAndSet(false) && failure == null) {
                    LockSupport.park(this)
                }
            } finally {
                consumerThread = null
            }
        }
        var count = 0
        while (count < max) {
            val slot = items.poll() ?: break
            // Slots already claimed by eviction or fail are skipped and do not count toward max.
            val outcome = slot.value.getAndSet(null) ?: continue
            if (outcome is Outcome.Record) refundUsage(outcome.record)
            out += outcome
            count++
        }
    }

    fun recordWrite(record: DCLocalLogRecord, queueFull: Boolean, oversized: Boolean) {
        val mergeBuffer = DCLogLoss(
            rejected = if (!queueFull && !oversized) 1 else 0,
            evicted = if (queueFull) 1 else 0,
            oversized = if (oversized) 1 else 0,
            warnings = if (record.level == 3) 1 else 0,
            errors = if (record.level >= 4) 1 else 0,
        )
        loss.getAndUpdate { current -> current + mergeBuffer }
        wakeConsumer()
    }

    /** Non-suspending path for the logger caller. Record ownership transfers only on true. */
    fun tryWrite(record: DCLocalLogRecord, countOverflow: Boolean): Boolean {
        if (!gate.tryEnter()) return false
        try {
            if (record.payload.size > maxBytes.toLong()) {
                if (countOverflow) recordWrite(record, queueFull = false, oversized = true)
                return false
            }
            // Records at level 2 or below never evict others. Higher levels evict one queued
            // record for each failed reservation, then retry.
            while (!reserveUsage(record)) {
                if (record.level <= 2 || !evictOneCandidate()) {
                    if (countOverflow) recordWrite(record, queueFull = false, oversized = false)
                    return false
                }
            }
            // Refunds the reservation if enqueueing throws, so usage does not stay inflated.
            try {
                items.offer(Slot(Outcome.Record(record)))
            } catch (t: Throwable) {
                refundUsage(record)
                throw t
            }
            wakeConsumer()
            return true
        } finally {
            gate.leave()
        }
    }

    private fun reserveUsage(record: DCLocalLogRecord): Boolean {
        while (true) {
            val current = usage.get()
            // Compares against the remaining room instead of adding. For example, with 2,097,000
            // of 2,097,152 bytes used, a 200-byte payload fails because 200 > 152.
            if (current.records >= capacity || record.payload.size > maxBytes - current.bytes) return false
            if (usage.compareAndSet(current, Usage(current.records + 1, current.bytes + record.payload.size))) return true
        }
    }

    private fun refundUsage(record: DCLocalLogRecord) {
        usage.getAndUpdate { current ->
            Usage(current.records - 1, current.bytes - record.payload.size)
        }
    }

    private fun evictOneCandidate(): Boolean {
        // The first pass evicts only records at level 2 or below, the second any record; the CAS
        // claim keeps a concurrent drain from also delivering the evicted record.
        listOf(true, false).forEach { breadcrumbOnly ->
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val slot = iterator.next()
                val outcome = slot.value.get() as? Outcome.Record ?: continue
                if (breadcrumbOnly && outcome.record.level > 2) continue
                if (slot.value.compareAndSet(outcome, null)) {
                    refundUsage(outcome.record)
                    recordWrite(outcome.record, queueFull = true, oversized = false)
                    items.remove(slot)
                    return true
                }
            }
        }
        return false
    }

    fun fail(t: Throwable): List<Outcome> {
        synchronized(lock) {
            if (failure == null) failure = t
            gate.closeAndDrain()
            val dropped = buildList {
                while (true) {
                    val slot = items.poll() ?: break
                    val outcome = slot.value.getAndSet(null)
                    // Success outcomes are returned to the caller, while queued records only
                    // release their usage.
                    when (outcome) {
                        is Outcome.Success -> add(outcome)
                        is Outcome.Record -> refundUsage(outcome.record)
                        null -> {}
                    }
                }
            }
            wakeConsumer()
            return dropped
        }
    }

    fun takeLoss(): DCLogLoss = loss.getAndSet(DCLogLoss.EMPTY)
    private fun wakeConsumer() {
        wakeSignal.set(true)
        consumerThread?.let(LockSupport::unpark)
    }
}
