/*
 * Stall-detection tuning; LivePlaybackStallMonitor rejects non-positive intervals, thresholds and
 * counts when it is built.
 */
package app.stream

internal data class LivePlaybackStallConfig(
    val checkIntervalMs: Long = 500L,
    val enterThresholdMs: Long = 3_000L,
    val recoverySampleCount: Int = 4,
    val minHealthyRenderFps: Double = 0.5,
    val cacheAdvanceThresholdMs: Long = 40L
)
