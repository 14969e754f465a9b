package app.qoe

/**
 * Mutable holder for the latest video and audio codec names of a session.
 * Blank values are treated as absent.
 */
class CodecState(
    initialVideoCodec: String? = null,
    initialAudioCodec: String? = null,
) {
    private var videoCodec: String? = initialVideoCodec.normalizeCodec()
    private var audioCodec: String? = initialAudioCodec.normalizeCodec()

    /**
     * Both codecs change under one lock, so putInto never sees half an update.
     */
    @Synchronized
    fun update(videoCodec: String?, audioCodec: String?) {
        // Null or blank arguments leave the stored codec unchanged; only reset clears it.
        videoCodec?.normalizeCodec()?.let { this.videoCodec = it }
        audioCodec?.normalizeCodec()?.let { this.audioCodec = it }
    }

    @Synchronized
    fun reset() {
        videoCodec = null
        audioCodec = null
    }

    @Synchronized
    fun putInto(target: MutableMap<String, Any?>) {
        target.putIfNotNull("videoCodec", videoCodec)
        target.putIfNotNull("audioCodec", audioCodec)
    }

    private fun String?.normalizeCodec(): String? = this?.takeIf { it.isNotBlank() }
}
