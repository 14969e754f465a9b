/*
 * Immutable, value-compared snapshot of VOD playback statistics at one timestamp: frame rate,
 * resolution, decoder choice and fallback, codecs, buffering and freezes, bitrates, CPU and memory
 * use, and protocol.
 */
package app.stream

data class DCVodPlayerStats(
    val timestampMs: Long,
    val fps: Double?,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoDecodeStrategy: VideoDecodeStrategy,
    val isHardwareDecode: Boolean?,
    val videoDecoder: String?,
    val decoderFallbackReason: DecoderFallbackReason?,
    val decoderNativeErrorCode: Int?,
    val videoCodec: String?,
    val audioCodec: String?,
    val isLoading: Boolean,
    val bufferAheadSec: Double,
    val freezeDurationMs: Long,
    val freezeCount: Long,
    val avgVideoBitrateKbps: Int,
    val avgAudioBitrateKbps: Int,
    val appCpuPct: Double?,
    val systemCpuPct: Double?,
    val memoryMb: Long?,
    val protocol: String,
)
