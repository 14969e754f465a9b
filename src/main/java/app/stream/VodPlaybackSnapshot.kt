package app.stream

import com.dc.dcsdk.DCVideoGeometry

/**
 * VOD playback state as of updatedAtElapsedMs. Timing fields may be null.
 */
data class DCVodPlaybackSnapshot(
    val sourceGeneration: Long,
    val state: DCPlaybackState,
    val prepared: Boolean,
    val buffering: Boolean,
    val positionMs: Long?,
    val durationMs: Long?,
    val playablePositionMs: Long?,
    val bufferedAheadMs: Long?,
    val rate: Float,
    val loopEnabled: Boolean,
    val videoGeometry: DCVideoGeometry?,
    val lastError: DCPlayerError?,
    val released: Boolean,
    val updatedAtElapsedMs: Long,
)
