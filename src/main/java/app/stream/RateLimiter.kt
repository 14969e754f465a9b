/*
 * Lets an event through at most once per minIntervalMs, judged by clock time in allowNow or by how
 * far a start/end window has moved in allowWindow. While disabled every check passes, and after
 * enabling the first check only records a baseline and returns false.
 */
package app.stream

class RateLimiter(private val minIntervalMs: Long = 4_000L) {

    private var lastFiredMs: Long? = null
    private var enabled = false
    private var windowStartMs: Long? = null
    private var windowEndMs: Long? = null

    @Synchronized
    fun setEnabled(value: Boolean) {
        enabled = value
        windowStartMs = null
        windowEndMs = null
        lastFiredMs = null
    }

    @Synchronized
    fun allowWindow(startMs: Long, endMs: Long): Boolean {
        // Non-positive starts fail even while disabled.
        if (startMs <= 0L) return false
        if (!enabled) return true

        val currentStart = windowStartMs
        val currentEnd = windowEndMs

        // The first call only records the reference point.
        if (currentStart == null || currentEnd == null) {
            windowStartMs = startMs
            windowEndMs = endMs
            return false
        }

        // Baseline (1000, 5000) with call (2000, 9000) passes because 9000 - 5000 = 4000, and the
        // baseline is kept as it was.
        return startMs > currentStart &&
                endMs - currentEnd >= minIntervalMs
    }

    @Synchronized
    fun allowNow(nowMs: Long): Boolean {
        if (!enabled) return true

        val previous = lastFiredMs

        if (previous == null) {
            lastFiredMs = nowMs
            return false
        }

        if (nowMs - previous < minIntervalMs) return false

        lastFiredMs = nowMs
        return true
    }

    @Synchronized
    fun reset() {
        windowStartMs = null
        windowEndMs = null
    }
}
