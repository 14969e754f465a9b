package app.stream

/** One VOD quality level (a rendition of the source). */
data class VodQualityLevel(val width: Int, val height: Int, val bitrate: Long)
