/*
 * Latency-chasing settings with times in milliseconds, defaulting to a 3000 threshold and 2000
 * target.
 */
package app.stream

data class LatencyChasingOptions(
    val chasingThresholdMs: Long = 3_000L,
    val chasingTargetMs: Long = 2_000L,
    val chasingDropFrames: Boolean = false,
    val chasingCheckIntervalMs: Long = 1_000L,
    val chasingSoundtouch: Boolean = true,
)
