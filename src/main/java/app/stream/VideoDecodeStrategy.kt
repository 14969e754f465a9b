package app.stream

/** Hardware (MediaCodec) or software video decoding. */
enum class VideoDecodeStrategy { AUTO, SOFTWARE_ONLY, HARDWARE_ONLY }
