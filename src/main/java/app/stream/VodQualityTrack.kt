package app.stream

/** VOD quality track: a quality level with its program, video stream and audio stream. */
internal data class VodQualityTrack(
    val level: VodQualityLevel,
    val program: Int,
    val videoStream: Int,
    val audioStream: Int,
)
