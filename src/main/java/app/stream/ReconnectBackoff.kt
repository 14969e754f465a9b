/*
 * Tracks successful reconnects; nextDelay gives the time elapsed since the streak base or the
 * floor, or null when there is no success yet, after two failures, or after a gap over 1250 ms.
 */
package app.stream

class ReconnectBackoff {

    private var lastAttemptMs: Long? = null
    private var baseTimeMs = 0L
    private var failureCount = 0

    fun nextDelay(nowMs: Long, floorMs: Long): Long? {
        val last = lastAttemptMs ?: return null
        if (failureCount >= 2 || nowMs - last > RECONNECT_WINDOW_MS) return null
        // Example: successes at 1000 and 2000 keep base 1000, so nextDelay(2500, 0) returns 1500.
        return (nowMs - maxOf(baseTimeMs, floorMs)).coerceAtLeast(0L)
    }

    fun recordAttempt(timeMs: Long, success: Boolean) {
        if (!success) {
            ++failureCount
            return
        }
        val last = lastAttemptMs
        if (last == null || failureCount >= 2 || timeMs - last > RECONNECT_WINDOW_MS) {
            baseTimeMs = timeMs
        }
        lastAttemptMs = timeMs
        failureCount = 0
    }

    companion object {
        private const val RECONNECT_WINDOW_MS = 1250L
    }
}
