/*
 * Immutable view of VOD playback at one moment, tagged with a source generation and an
 * elapsed-time stamp of when it was updated.
 */
package app.stream

import com.dc.dcsdk.VideoGeometry

data class DCVodPlaybackSnapshot(
    val sourceGeneration: Long,
    val state: PlaybackState,
    val prepared: Boolean,
    val buffering: Boolean,
    val positionMs: Long?,
    val durationMs: Long?,
    val playablePositionMs: Long?,
    val bufferedAheadMs: Long?,
    val rate: Float,
    val loopEnabled: Boolean,
    val videoGeometry: VideoGeometry?,
    val lastError: DCPlayerError?,
    val released: Boolean,
    val updatedAtElapsedMs: Long,
)
