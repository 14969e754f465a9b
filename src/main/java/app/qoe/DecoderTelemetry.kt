/*
 * Holds decoder facts for a session and flattens them into metric entries. The reported strategy
 * is the requested one passed through ConfigMerger.applyForceSoftware, with forcing requested only
 * when the fallback reason is REMOTE_CONFIG_FORCED.
 */
package app.qoe

import app.stream.DecoderFallbackReason
import app.stream.VideoDecodeStrategy

internal data class DecoderTelemetry(
    val requestedStrategy: VideoDecodeStrategy?,
    val isHardwareDecode: Boolean?,
    val videoDecoder: String?,
    val fallbackReason: DecoderFallbackReason?,
    val nativeErrorCode: Int?
) {
    /**
     * True when either the hardware flag or a non-blank decoder name is known.
     */
    val hasDecoderInfo: Boolean
        get() = isHardwareDecode != null || !videoDecoder.isNullOrBlank()

    fun metrics(): Map<String, Any?> {
        val effectiveStrategy = ConfigMerger.applyForceSoftware(
            requestedStrategy,
            fallbackReason == DecoderFallbackReason.REMOTE_CONFIG_FORCED
        )
        return pairsToMap(
            "videoDecodeStrategy" to effectiveStrategy?.name,
            "isHardwareDecode" to isHardwareDecode,
            "videoDecoder" to videoDecoder?.takeIf { it.isNotBlank() },
            "decoderFallbackReason" to fallbackReason?.name,
            "decoderNativeErrorCode" to nativeErrorCode
        )
    }
}
