/*
 * Plans delivery attempts for the event store. A failure pushes the next wake out by exponential
 * backoff; a success follows the store's own next delay. schedule keeps at most one pending wake,
 * the earliest one. A generation counter makes a replaced or cancelled wake do nothing when it
 * fires. flush, promoteBackground and each wake all end in deliver, and deliver calls refresh to
 * choose the next wake.
 */
package app.install

import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * flush and promoteBackground reach deliver only through the task they pass to logger.
 */
internal class DeliveryScheduler(
    private val store: EventReporter,
    private val bodyProvider: () -> String,
    private val logger: (String, () -> Unit) -> Unit,
    private val scheduler: (Long, () -> Unit) -> Future<*>?,
    private val allowSend: () -> Boolean,
) {

    /**
     * Monotonic milliseconds, so changes to the wall clock do not move wakes.
     */
    private val clock: () -> Long = Companion::nowMillis

    private val flushPending = AtomicBoolean(false)

    private var pendingFuture: Future<*>? = null

    private var lastScheduledAt: Long = 0

    private var cancelled = false

    private var generation: Long = 0

    private var failureCount: Int = 0

    @Synchronized
    fun schedule(delayMs: Long) {
        if (cancelled) return
        val scheduledAt = HttpSupport.saturatingAdd(clock(), delayMs)
        if (pendingFuture != null) {
            // An existing wake due at or before the new time is kept; a later one is cancelled and
            // replaced.
            if (lastScheduledAt <= scheduledAt) return
            pendingFuture?.cancel(false)
        }

        // The new generation makes any older wake callback stale.
        val gen = ++generation
        lastScheduledAt = scheduledAt
        pendingFuture = scheduler(delayMs) { retryWake(gen) }
    }

    private fun retryWake(gen: Long) {
        synchronized(this) {
            // Skips wakes that were cancelled or replaced after they were scheduled.
            if (cancelled || gen != generation) {
                return
            }
            pendingFuture = null
        }
        flush("retry-wake")
    }

    fun flush(reason: String) {
        // Collapses repeated flush requests into one task until that task starts.
        if (!flushPending.compareAndSet(false, true)) return
        logger("delivery $reason flush") { resetFlushAndSend(reason) }
    }

    private fun resetFlushAndSend(reason: String) {
        // Cleared before delivering, so a flush requested during delivery queues another run.
        flushPending.set(false)
        deliver(reason)
    }

    fun promoteBackground(action: () -> Unit) {
        logger("delivery background-promote promote+flush") { runThenFlush(action, "background-promote") }
    }

    private fun runThenFlush(action: () -> Unit, reason: String) {
        try {
            action()
        } finally {
            deliver(reason)
        }
    }

    fun refresh(networkFailed: Boolean) {
        // Counts consecutive network failures and resets the count on success.
        failureCount = if (networkFailed) failureCount + 1 else 0
        val baseDelay = try {
            store.nextDelayMillis() ?: return
        } catch (e: Exception) {
            // A failure to read the delay also counts and schedules a backoff. It is rethrown only
            // on the success path, so a delivery error already being rethrown is not replaced.
            if (!networkFailed) failureCount++
            schedule(Companion.backoff(failureCount))
            if (!networkFailed) throw e
            return
        }
        val delay = if (networkFailed) {
            val backoff = Companion.backoff(failureCount)
            kotlin.math.max(baseDelay, backoff)
        } else {
            // On success, nothing is scheduled when sending is not allowed.
            if (!allowSend()) return
            baseDelay
        }
        schedule(delay)
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        generation++
        pendingFuture?.cancel(false)
        pendingFuture = null
    }

    // reason: the wake source; "network" and "foreground" wakes reset the store's
    // retry time and failure count before sending.
    fun deliver(reason: String) {
        try {
            // These wakes make the store retry immediately and clear its failure count.
            if (reason == "network" || reason == "foreground") {
                store.nextRetryAt = store.monotonicClock()
                store.failureCount = 0
            }
            val body = bodyProvider()
            store.flush(body)
        } catch (e: Throwable) {
            // Apply failure backoff, then rethrow.
            refresh(true)
            throw e
        }
        refresh(false)
    }

    companion object {
        private fun backoff(failures: Int): Long {
            val exp = minOf(10, maxOf(0, failures - 1))
            // The delay doubles from one minute with a cap of fifteen. For example, 1 failure
            // gives 60 s, 3 give 240 s, and 5 give 960 s capped to 900 s. Capping exp at 10 bounds
            // the shift.
            return minOf(60_000L shl exp, 15 * 60_000L)
        }

        fun nowMillis(): Long = System.nanoTime() / 1_000_000
    }
}
