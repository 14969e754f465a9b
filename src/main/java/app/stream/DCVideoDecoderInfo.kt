package app.stream

/**
 * Сведения о видеодекодере: запрошенная стратегия, признак аппаратного
 * декодирования, имя декодера, причина отката и код native-ошибки.
 */
data class DCVideoDecoderInfo(
    val requestedStrategy: VideoDecodeStrategy,
    val isHardwareDecode: Boolean?,
    val videoDecoder: String?,
    val fallbackReason: DecoderFallbackReason?,
    val nativeErrorCode: Int?,
)
