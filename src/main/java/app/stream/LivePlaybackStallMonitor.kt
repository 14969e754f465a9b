/*
 * Turns a stream of timed buffering samples into stall enter and exit events. While not stalled, a
 * run of non-buffering samples lasting at least enterThresholdMs opens a stall, and any buffering
 * sample restarts that run. While stalled, recoverySampleCount consecutive buffering samples close
 * it. reset clears all tracked state.
 */
package app.stream

internal class LivePlaybackStallMonitor(
    val config: LivePlaybackStallConfig = LivePlaybackStallConfig()
) {
    private var windowStartMs: Long? = null
    private var pendingMarkMs: Long? = null
    private var stalled: Boolean = false
    private var recoveryCount: Int = 0

    /**
     * Construction fails with IllegalArgumentException if any limit is out of range.
     */
    init {
        require(config.checkIntervalMs > 0L)
        require(config.enterThresholdMs > 0L)
        require(config.recoverySampleCount > 0)
        require(config.minHealthyRenderFps >= 0.0)
        require(config.cacheAdvanceThresholdMs >= 0L)
    }

    fun update(nowMs: Long, buffering: Boolean): StallTransition? {
        if (!stalled) {
            if (buffering) {
                windowStartMs = null
                return null
            }
            val start = windowStartMs
            if (start == null) {
                windowStartMs = nowMs
                return null
            }
            // The value is clamped so a clock that steps backwards yields 0 rather than a negative
            // duration.
            val elapsed = (nowMs - start).coerceAtLeast(0L)
            // With defaults, a window opened at 1000 and a sample at 4000 gives 3000, which
            // reaches the threshold and returns StallTransition(true, 3000).
            if (elapsed < config.enterThresholdMs) return null
            stalled = true
            recoveryCount = 0
            return StallTransition(true, elapsed)
        }
        if (buffering) {
            recoveryCount += 1
        } else {
            recoveryCount = 0
        }
        if (recoveryCount < config.recoverySampleCount) return null
        // windowStartMs still holds the start of the window that opened the stall, so the exit
        // duration is measured from there; the fallback to nowMs gives 0.
        val start = windowStartMs ?: nowMs
        val elapsed = (nowMs - start).coerceAtLeast(0L)
        stalled = false
        windowStartMs = null
        recoveryCount = 0
        return StallTransition(false, elapsed)
    }

    fun reset() {
        windowStartMs = null
        pendingMarkMs = null
        stalled = false
        recoveryCount = 0
    }
}
