package app.stream

/** Why video decoding fell back from hardware to software. */
enum class DecoderFallbackReason {
    CODEC_NOT_SUPPORTED,
    DEVICE_NOT_SUPPORTED,
    HARDWARE_INIT_FAILED,
    HARDWARE_RUNTIME_FAILED,
    REMOTE_CONFIG_FORCED,
    UNKNOWN,
}
