package app.stream

/** Whether the device can decode a VOD stream in hardware. */
enum class VodDecodeCapability {
    SUPPORTED,
    UNSUPPORTED,
    UNKNOWN;

    companion object {
        /** From IjkMediaCodecCapability.check's result: 1 supported, 0 unsupported, anything else unknown. */
        fun of(checkResult: Int): VodDecodeCapability = when (checkResult) {
            1 -> SUPPORTED
            0 -> UNSUPPORTED
            else -> UNKNOWN
        }
    }
}
