package app.stream

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cache that keeps the last loaded value and reuses it while it is younger
 * than [maxAgeNs]; older values trigger a single reload on [executor].
 */
internal class SampledCache(
    private val maxAgeNs: Long,
    private val clock: () -> Long,
    private val executor: Executor,
    private val loader: () -> Any?,
) {
    data class Value(val data: Any?, val sampledAtNs: Long)

    class Subscriber(val callback: (Value) -> Unit) {
        val cancelled = AtomicBoolean()
    }

    private val lock = Any()
    private var latest: Value? = null
    private var refreshScheduled = false
    private val subscribers = mutableListOf<Subscriber>()

    fun read(): Value? {
        val sample = synchronized(lock) { latest }
        // Returns the current value, which may be stale or null, and starts a reload if it is not
        // fresh.
        subscribe(null)
        return sample
    }

    /**
     * Delivers immediately when the last value is fresh; otherwise it schedules
     * one read and invokes the callback while holding no cache lock.
     */
    fun subscribe(callback: ((Value) -> Unit)?): AutoCloseable {
        val subscriber = callback?.let(::Subscriber)
        var immediate: Value? = null
        var startRefresh = false

        synchronized(lock) {
            val cached = latest
            if (cached != null && isFresh(cached)) {
                immediate = cached
            } else {
                if (subscriber != null) subscribers.add(subscriber)
                // At most one load is scheduled at a time.
                if (!refreshScheduled) {
                    refreshScheduled = true
                    startRefresh = true
                }
            }
        }

        immediate?.let { subscriber?.callback?.invoke(it) }
        if (startRefresh) {
            try {
                executor.execute(::refresh)
            } catch (_: RejectedExecutionException) {
                // No worker available: publish an empty value so waiting subscribers are released.
                publish(Value(null, clock()))
            }
        }
        return AutoCloseable { cancel(subscriber) }
    }

    private fun refresh() {
        // Taken before loading, so the value's age includes the load time.
        val sampledAt = clock()
        // A failing loader still publishes null data, which resets refreshScheduled and releases
        // waiters.
        val value = try { loader() } catch (_: Throwable) { null }
        publish(Value(value, sampledAt))
    }

    private fun publish(sample: Value) {
        val notify = synchronized(lock) {
            latest = sample
            refreshScheduled = false
            // The list is copied and cleared under the lock. Callbacks run outside it, so a
            // callback may subscribe again.
            subscribers.toList().also { subscribers.clear() }
        }
        for (subscriber in notify) {
            if (!subscriber.cancelled.get()) {
                try {
                    subscriber.callback(sample)
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun cancel(subscriber: Subscriber?) {
        // Setting the flag first makes a publish that already copied the list skip this
        // subscriber.
        subscriber?.cancelled?.set(true)
        synchronized(lock) { subscriber?.let(subscribers::remove) }
    }

    /**
     * A negative age, as when the clock moves backwards, counts as stale and forces a reload.
     */
    private fun isFresh(sample: Value): Boolean =
        (clock() - sample.sampledAtNs).let { it >= 0 && it < maxAgeNs }
}
