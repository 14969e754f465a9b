/*
 * One timestamped playback sample with video, traffic, buffering and app resource figures, and
 * optional IjkQoeReadings.
 */
package app.rtc.stats

data class RtmpVodStatsSample(
    val timestampMs: Long,
    val playerToken: Long,
    val fps: Double?,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoTrafficBytes: Long?,
    val audioTrafficBytes: Long?,
    val videoCodec: String?,
    val audioCodec: String?,
    val isLoading: Boolean,
    val videoCachedDurationMs: Long,
    val appCpuPct: Double?,
    val memoryMb: Long?,
    val qoe: IjkQoeReadings?
)
