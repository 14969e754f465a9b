package app.stream

/**
 * Pure factory for the diagnostic [DCVideoDecoderInfo] snapshot.
 *
 * Fallback invariant:
 * - Hardware outcome (`true`) → fallbackReason=null and nativeFallbackErrorCode=null
 * - Software outcome (`false`) outside [VideoDecodeStrategy.SOFTWARE_ONLY] → fallback details from native,
 *   filled in by the host values where native reported none
 * - No runtime feedback (`null`) → fallbackReason and nativeFallbackErrorCode null
 */
internal object CodecFactory {
    fun createCodecInfo(
        strategy: VideoDecodeStrategy,
        decoderCode: Int,
        nativeDecoderName: String?,
        nativeFallbackErrorKind: Int,
        nativeErrorCode: Int,
        hostFallbackReason: DecoderFallbackReason?,
        hostFallbackErrorCode: Int?,
    ): DCVideoDecoderInfo {
        // true = hardware (MediaCodec), false = software (ffmpeg), null = not yet known
        val hardwareDecoder = when (decoderCode) {
            1 -> false
            2 -> true
            else -> null
        }
        val nativeReason = when (nativeFallbackErrorKind) {
            1 -> DecoderFallbackReason.CODEC_NOT_SUPPORTED
            2 -> DecoderFallbackReason.DEVICE_NOT_SUPPORTED
            3 -> DecoderFallbackReason.HARDWARE_INIT_FAILED
            // Kinds 4 and 6 share one reason. Kind 0 and unknown kinds give null, letting the host
            // reason fill in.
            4, 6 -> DecoderFallbackReason.HARDWARE_RUNTIME_FAILED
            5 -> DecoderFallbackReason.UNKNOWN
            else -> null
        }
        // Only a concrete software decision outside SOFTWARE_ONLY carries fallback details.
        val isFallback = strategy != VideoDecodeStrategy.SOFTWARE_ONLY && hardwareDecoder == false
        val resolvedNativeName = when (hardwareDecoder) {
            // A blank or missing native name on hardware becomes "MediaCodec". The software name
            // is fixed and ignores the native name.
            true -> nativeDecoderName?.takeIf { !it.isBlank() } ?: "MediaCodec"
            false -> "ffmpeg-avcodec"
            null -> null
        }
        return DCVideoDecoderInfo(
            requestedStrategy = strategy,
            isHardwareDecode = hardwareDecoder,
            videoDecoder = resolvedNativeName,
            // Both are null on every non-fallback path; native values win and host values fill in
            // what native did not report.
            fallbackReason = if (isFallback) nativeReason ?: hostFallbackReason else null,
            nativeErrorCode = if (isFallback) {
                // 0 means native reported no code. Native 0 with host 17 gives 17; native -3 gives
                // -3; native 0 with a null host gives null.
                nativeErrorCode.takeIf { it != 0 } ?: hostFallbackErrorCode
            } else {
                null
            }
        )
    }
}
