package app.qoe

/**
 * Keeps the latest positive media stats and copies them into event metadata.
 */
class MediaStatsCollector {
    private val stats = mutableMapOf<String, Any>()

    @Synchronized
    fun applyStatsTo(metadata: MutableMap<String, Any?>) {
        // Stored stats overwrite metadata entries with the same key.
        metadata.putAll(stats)
    }

    @Synchronized
    fun reset() {
        stats.clear()
    }

    /** Stores the finite, positive numeric values of [RENDER_STAT_KEYS] from [source]. */
    @Synchronized
    fun recordNumericStats(source: Map<String, Any?>) {
        RENDER_STAT_KEYS.forEach { key ->
            val number = source[key] as? Number ?: return@forEach
            // NaN, infinities, zero and negative readings are skipped, so the last positive value
            // stays.
            if (!number.toDouble().isFinite() || number.toDouble() <= 0.0) return@forEach
            stats[key] = number
        }
    }

    private companion object {
        val RENDER_STAT_KEYS: Set<String> = setOf(
            "recvVideoWidth", "recvVideoHeight", "recvVideoFps", "recvVideoBitrateKbps",
            "recvAudioBitrateKbps", "renderFps",
            "sendVideoFps", "sendVideoBitrateKbps", "sendVideoWidth", "sendVideoHeight",
            "sendAudioBitrateKbps",
        )
    }
}
