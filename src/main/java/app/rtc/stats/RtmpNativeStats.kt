/*
 * Holds one RTMP player stats sample tagged with a nanosecond timestamp and player token; rates,
 * sizes, byte counters and audio figures are nullable, while loading is always set.
 */
package app.rtc.stats

internal data class RtmpNativeStats(
    val timestampNs: Long,
    val playerToken: Long,
    val renderFps: Double?,
    val decodeFps: Double?,
    val width: Int?,
    val height: Int?,
    val trafficBytes: Long?,
    val videoTrafficBytes: Long?,
    val audioTrafficBytes: Long?,
    val tcpSpeedBytesPerSecond: Long?,
    val videoCachedDurationMs: Long?,
    val loading: Boolean,
    val audioUnderrunMs: Long?,
    val audioPlayoutLevelSum: Long?,
    val audioPlayoutDurationMs: Long?,
)
