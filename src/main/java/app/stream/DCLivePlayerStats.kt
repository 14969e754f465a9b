/*
 * Immutable snapshot of live playback metrics: CPU load, frame rate, bitrates, network speed,
 * round-trip time, frame size, packet loss, freeze counts and codec or decoder details.
 */
package app.stream

/**
 * Only the codec, decoder and fallback-reason fields may be null.
 */
data class DCLivePlayerStats(
    val protocol: String,
    val appCpu: Double,
    val systemCpu: Double,
    val fps: Int,
    val videoBitrateKbps: Int,
    val audioBitrateKbps: Int,
    val netSpeedKbps: Int,
    val rttMs: Int,
    val width: Int,
    val height: Int,
    val timestampMs: Long,
    val isLoading: Boolean,
    val packetLossRatePct: Double,
    val freezeDurationMs: Long,
    val freezeCount: Long,
    val totalFreezeCount: Long,
    val totalFreezeDurationMs: Long,
    val videoCodec: String?,
    val audioCodec: String?,
    val videoDecoder: String?,
    val decoderFallbackReason: String?
)
