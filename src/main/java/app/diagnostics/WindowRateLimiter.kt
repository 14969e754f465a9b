/*
 * Reports the remaining cooldown after the last recorded event through the TimeSource interface,
 * guarded by one monitor.
 */
package app.diagnostics

import java.util.concurrent.atomic.AtomicLong

/**
 * 冷却计时器。
 *
 * [activeCount] 大于 0 时剩余时间为 Long.MAX_VALUE；否则为
 * [lastTimestamp] + [cooldownMillis] 减去当前时间（不小于 0）。
 */
class WindowRateLimiter(
    private val clock: () -> Long,
    private val cooldownMillis: Long = 5_000L,
) : TimeSource {
    private val lock = Any()
    private var activeCount: Int = 0
    private var lastTimestamp: Long? = null
    private val counter = AtomicLong()

    @Volatile
    private var listener: (() -> Unit)? = null

    /** @return 剩余冷却毫秒数。 */
    override fun getNowMillis(): Long = synchronized(lock) {
        if (activeCount > 0) {
            Long.MAX_VALUE
        } else {
            val last = lastTimestamp
            // With lastTimestamp 1000, cooldown 5000 and clock 3000 this gives 3000; at clock 7000
            // it is clamped to 0, and with no timestamp it is 0.
            if (last != null) (last + cooldownMillis - clock()).coerceAtLeast(0L) else 0L
        }
    }

    /** @return 计数器当前值。 */
    override fun getElapsedMillis(): Long = counter.get()

    override fun schedule(listener: (() -> Unit)?) {
        this.listener = listener
    }

    companion object
}
