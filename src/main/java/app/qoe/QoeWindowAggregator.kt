/*
 * Merges successive metric maps into one window summary: sum keys are added, max keys keep their
 * largest value, averaged keys are averaged, and other keys keep their latest non-null value. The
 * window opens at the first markStart or accumulate, and build closes it by emitting the result
 * with sampleWindowMs and then calling reset. A window is dropped when shorter than minWindowMs
 * or, with requireStall, when no stall metric was seen.
 */
package app.qoe

internal class QoeWindowAggregator {
    private var windowStartMs: Long? = null
    private var sawStall = false
    private val passthroughValues = LinkedHashMap<String, Any>()
    private val sumTotals = LinkedHashMap<String, Double>()
    private val sumTemplates = LinkedHashMap<String, Number>()
    private val maxValues = LinkedHashMap<String, Number>()
    private val averageSums = LinkedHashMap<String, Double>()
    private val averageCounts = LinkedHashMap<String, Int>()

    fun markStart(nowMs: Long) {
        if (windowStartMs == null) {
            windowStartMs = nowMs
        }
    }

    fun elapsedSince(nowMs: Long): Long = windowStartMs?.let { nowMs.minus(it).coerceAtLeast(0L) } ?: 0L

    fun accumulate(
        metrics: Map<String, Any?>,
        nowMs: Long,
        allowStall: Boolean = true
    ): Boolean {
        // Only an explicit false disables stall detection; a missing key counts as media expected.
        val mediaExpected = metrics["mediaExpected"] != false
        // Any finite non-negative value under a freeze, buffering, RTT or loss key marks a stall,
        // even 0.
        val hasStall =
            allowStall &&
                mediaExpected &&
                stallKeys.any { key ->
                    metrics.numericValue(key) != null
                }
        markStart(nowMs)
        sawStall = sawStall || hasStall
        for ((key, value) in metrics) {
            // A key in an aggregated set never falls through to passthrough; if its value is
            // negative, non-finite or not a Number, it is simply skipped.
            when {
                key in sumKeys -> metrics.numericValue(key)?.let { current ->
                    sumTotals[key] = (sumTotals[key] ?: 0.0) + current
                    (value as Number).let {
                        // The first Number seen fixes the output type, so Long inputs sum back to
                        // a Long.
                        sumTemplates.putIfAbsent(key, it)
                    }
                }
                key in maxKeys -> metrics.numericValue(key)?.let { current ->
                    val previous = maxValues[key]
                    if (previous == null || current > previous.toDouble()) {
                        // The raw Number is stored rather than the Double, so the winner keeps its
                        // original type.
                        maxValues[key] = value as Number
                    }
                }
                key in averagedKeys -> metrics.numericValue(key)?.let { current ->
                    averageSums[key] = (averageSums[key] ?: 0.0) + current
                    averageCounts[key] = (averageCounts[key] ?: 0) + 1
                }
                // Incoming sampleWindowMs is ignored; build computes its own from the window
                // start.
                key == "sampleWindowMs" -> Unit
                value != null -> passthroughValues[key] = value
            }
        }
        return true
    }

    fun build(
        nowMs: Long,
        minWindowMs: Long = 0L,
        requireStall: Boolean = false
    ): Map<String, Any?>? {
        val start = windowStartMs ?: return null
        val sampleWindowMs = nowMs.minus(start).coerceAtLeast(0L)
        // Discarded windows still reset, so the next accumulate starts a fresh window.
        if ((requireStall && !sawStall) || sampleWindowMs < minWindowMs) {
            reset()
            return null
        }
        val result = passthroughValues.toMutableMap<String, Any?>()
        // Integer templates truncate toward zero, so a total of 2.7 under an Int template becomes
        // 2.
        sumTotals.forEach { (key, value) -> result[key] = castLike(value, sumTemplates[key]) }
        maxValues.forEach { (key, value) -> result[key] = value }
        averageSums.forEach { (key, sum) ->
            val count = averageCounts[key] ?: 0
            if (count > 0) {
                result[key] = roundMetric(key, sum / count.toDouble())
            }
        }
        // Clamped to at least 1 ms so that a window built at its start time still reports a
        // non-zero length.
        result["sampleWindowMs"] = sampleWindowMs.coerceAtLeast(1L)
        reset()
        return result
    }

    fun reset() {
        windowStartMs = null
        sawStall = false
        passthroughValues.clear()
        sumTotals.clear()
        sumTemplates.clear()
        maxValues.clear()
        averageSums.clear()
        averageCounts.clear()
    }

    /**
     * Negative and non-finite numbers count as absent.
     */
    private fun Map<String, Any?>.numericValue(key: String): Double? {
        val value = this[key] as? Number ?: return null
        val numeric = value.toDouble()
        return numeric.takeIf { it.isFinite() && it >= 0.0 }
    }

    private fun castLike(
        value: Double,
        template: Number?
    ): Number =
        when (template) {
            is Byte -> value.toInt().toByte()
            is Short -> value.toInt().toShort()
            is Int -> value.toInt()
            is Long -> value.toLong()
            is Float -> value.toFloat()
            else -> value
        }

    companion object {
        private val sumKeys =
            setOf(
                "audioFreezeMs",
                "videoFreezeMs",
                "bufferingMs",
                "bufferingCount",
                "droppedFrames",
                "mediaUnavailableMs",
                "reconnectDowntimeMs"
            )
        private val maxKeys = setOf("rttMs", "uplinkLoss", "downlinkLoss")
        private val averagedKeys =
            setOf(
                "tcpSpeedKbps",
                "audioPlayoutLevel",
                "audioCaptureLevel",
                "videoCaptureFps"
            )
        /**
         * Stall detection covers the freeze and buffering durations plus every max-tracked network
         * key.
         */
        private val stallKeys = setOf("audioFreezeMs", "videoFreezeMs", "bufferingMs") + maxKeys
    }
}
