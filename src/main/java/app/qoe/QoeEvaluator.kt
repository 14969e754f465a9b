/*
 * Grades a session's connection quality by checking a map of raw metrics against the thresholds in
 * a QoeQualityPolicy. evaluate grades RTT and loss for each direction, adds freeze and buffering
 * ratios for receiving, and picks one worst decision per direction and one for the whole window
 * through selectWorst. Missing, non-numeric, non-finite or negative metrics are dropped, not
 * graded. A direction left with nothing to grade becomes an ineligible decision with a null
 * quality. firstFrameMetric grades startup time separately, with its own thresholds.
 */
package app.qoe

internal class QoeEvaluator(
    private val config: QoeQualityPolicy,
) {
    /**
     * Exposes the policy's ruleDegraded flag to callers; evaluate grades regardless of it.
     */
    val qualityEnabled: Boolean
        get() = config.ruleDegraded

    /**
     * The policy version is cut to at most 48 characters before the suffix, so the tag stays
     * bounded in length.
     */
    val availabilityVersion: String
        get() = config.version.take(48) + ".availability-v1"

    fun evaluate(
        metrics: Map<String, Any?>,
        activeMs: Long,
        sessionType: SessionType,
    ): QoeQualityDecision {
        // An absent or non-Boolean mediaExpected counts as true, so only an explicit false takes
        // the no-media exit.
        val mediaExpected = metrics["mediaExpected"] as? Boolean ?: true
        // A non-positive activeMs also exits here, which keeps the later freeze ratios from
        // dividing by zero.
        if (!mediaExpected || activeMs <= 0L) {
            val unavailable = unavailableMetric(MetricKind.NO_MEDIA_EXPECTED)
            return QoeQualityDecision(unavailable, unavailable, unavailable)
        }
        if (MediaTimeUtils.computeActiveMs(metrics, activeMs) <= 0L) {
            val unavailable = unavailableMetric(MetricKind.MEDIA_STALLED)
            return QoeQualityDecision(unavailable, unavailable, unavailable)
        }
        // first is the upstream default and second the downstream default. Explicit Boolean
        // metrics below override them.
        val expected = getExpectedFlags(sessionType)
        val upstreamExpected = readBoolean(metrics, "upstreamExpected") ?: expected.first
        val downstreamExpected = readBoolean(metrics, "downstreamExpected") ?: expected.second
        val rttMs = readDouble(metrics, "rttMs")
        // RTT is graded on both sides, so a high RTT alone can set the grade of both directions.
        val upstream = if (upstreamExpected) {
            val candidates = listOfNotNull(
                gradeMetric(
                    rttMs,
                    config.rttFairMs,
                    config.rttPoorMs,
                    config.rttBadMs,
                    MetricKind.RTT,
                    MetricUnit.MS,
                ),
                gradeMetric(
                    readDouble(metrics, "uplinkLoss"),
                    config.lossFairPct,
                    config.lossPoorPct,
                    config.lossBadPct,
                    MetricKind.UPLINK_LOSS,
                    MetricUnit.PERCENT,
                ),
            )
            selectWorst(candidates)
        } else {
            unavailableMetric(MetricKind.NO_MEDIA_EXPECTED)
        }

        val downstream = if (downstreamExpected) {
            val candidates = listOfNotNull(
                gradeMetric(
                    rttMs,
                    config.rttFairMs,
                    config.rttPoorMs,
                    config.rttBadMs,
                    MetricKind.RTT,
                    MetricUnit.MS,
                ),
                gradeMetric(
                    readDouble(metrics, "downlinkLoss"),
                    config.lossFairPct,
                    config.lossPoorPct,
                    config.lossBadPct,
                    MetricKind.DOWNLINK_LOSS,
                    MetricUnit.PERCENT,
                ),
                stallRatioMetric(readDouble(metrics, "audioFreezeMs"), activeMs, MetricKind.AUDIO_FREEZE),
                stallRatioMetric(readDouble(metrics, "videoFreezeMs"), activeMs, MetricKind.VIDEO_FREEZE),
                stallRatioMetric(readDouble(metrics, "bufferingMs"), activeMs, MetricKind.BUFFERING),
            )
            selectWorst(candidates)
        } else {
            unavailableMetric(MetricKind.NO_MEDIA_EXPECTED)
        }

        // Ineligible direction decisions have a null quality and are left out, so the window
        // reflects only graded directions.
        val eligible = listOf(upstream, downstream).filter { it.eligible }
        val window = if (eligible.isEmpty()) {
            // If both directions are unexpected, the window says so. Otherwise at least one
            // direction was expected but had no usable metric.
            val reason = if (!upstreamExpected && !downstreamExpected) {
                MetricKind.NO_MEDIA_EXPECTED
            } else {
                MetricKind.INSUFFICIENT_METRICS
            }
            unavailableMetric(reason)
        } else {
            selectWorst(eligible)
        }
        return QoeQualityDecision(send = upstream, recv = downstream, window = window)
    }

    // Startup has its own availability gating, and a play error still grades BAD.
    fun firstFrameMetric(firstFrameMs: Long?, playErrored: Boolean): QualityDecision {
        // A play error wins over everything, including startupQualityEnabled. It grades BAD even
        // when there is no first-frame time, in which case value is null.
        if (playErrored) {
            return QualityDecision(
                quality = ConnectionQuality.BAD,
                reason = MetricKind.PLAY_START_FAILURE,
                eligible = true,
                value = firstFrameMs?.toDouble(),
                threshold = 0.0,
                unit = MetricUnit.MS,
            )
        }
        if (!config.startupQualityEnabled) {
            return unavailableMetric(MetricKind.INSUFFICIENT_METRICS)
        }
        val value = firstFrameMs?.toDouble()
        if (value == null || !value.isFinite() || value < 0.0) {
            return unavailableMetric(MetricKind.INSUFFICIENT_METRICS)
        }
        // value was checked above exactly as gradeMetric checks it, so gradeMetric cannot return
        // null here and the error branch does not run.
        return gradeMetric(
            value,
            config.firstFrameFairMs,
            config.firstFramePoorMs,
            config.firstFrameBadMs,
            MetricKind.FIRST_FRAME,
            MetricUnit.MS,
        ) ?: error("Required value was null.")
    }

    private fun getExpectedFlags(type: SessionType): Pair<Boolean, Boolean> {
        // The when has no else branch, so any new SessionType value must be added here before this
        // compiles.
        return when (type) {
            SessionType.LIVE_PUSH,
            SessionType.RTMP_PUSH,
            SessionType.RTC_PUSH,
            SessionType.RTC_PUBLISH,
            -> true to false

            SessionType.LIVE_PULL,
            SessionType.RTMP_PULL,
            SessionType.RTC_PULL,
            SessionType.RTC_SUBSCRIBE,
            SessionType.VOD_PLAY,
            -> false to true

            SessionType.RTC_CALL,
            SessionType.INTERACTIVE_CALL,
            -> true to true
        }
    }

    /**
     * Thresholds are tested from badMs downward, so the highest threshold the value reaches sets
     * the grade. For example, with thresholds 100, 200 and 400, a value of 250 grades POOR with
     * threshold 200. Null, non-finite or negative values return null, so listOfNotNull drops them.
     */
    private fun gradeMetric(
        value: Double?,
        fairMs: Double,
        poorMs: Double,
        badMs: Double,
        kind: MetricKind,
        unit: MetricUnit,
    ): QualityDecision? {
        if (value == null || !value.isFinite() || value < 0.0) {
            return null
        }
        val quality = when {
            value >= badMs -> ConnectionQuality.BAD
            value >= poorMs -> ConnectionQuality.POOR
            value >= fairMs -> ConnectionQuality.FAIR
            else -> ConnectionQuality.GOOD
        }
        // A GOOD result carries reason OK and threshold 0.0 instead of the metric kind.
        val reason = if (quality == ConnectionQuality.GOOD) MetricKind.OK else kind
        val threshold = when (quality) {
            ConnectionQuality.GOOD -> 0.0
            ConnectionQuality.FAIR -> fairMs
            ConnectionQuality.POOR -> poorMs
            ConnectionQuality.BAD -> badMs
        }
        return QualityDecision(quality, reason, true, value, threshold, unit)
    }

    private fun stallRatioMetric(
        valueMs: Double?,
        activeMs: Long,
        kind: MetricKind,
    ): QualityDecision? {
        if (valueMs == null || !valueMs.isFinite() || valueMs < 0.0) {
            return null
        }
        val activeDuration = activeMs.toDouble()
        // The stall time is capped at activeMs, so the ratio stays between 0 and 100. For example,
        // 1500 ms of freezes over 10000 active ms gives 15 percent, which is then graded against
        // the freeze percent thresholds.
        val ratio = valueMs.coerceAtMost(activeDuration) * 100.0 / activeDuration
        return gradeMetric(
            value = ratio,
            fairMs = config.freezeFairPct,
            poorMs = config.freezePoorPct,
            badMs = config.freezeBadPct,
            kind = kind,
            unit = MetricUnit.PERCENT,
        )
    }

    private fun unavailableMetric(reason: MetricKind): QualityDecision {
        return QualityDecision(
            quality = null,
            reason = reason,
            eligible = false,
        )
    }

    /**
     * maxWith returns the decision with the largest quality ordinal. A null quality counts as -1,
     * so it sorts below any graded decision. When qualities are equal, the larger reason priority
     * wins. An empty list yields an ineligible INSUFFICIENT_METRICS decision.
     */
    private fun selectWorst(metrics: List<QualityDecision>): QualityDecision {
        if (metrics.isEmpty()) {
            return unavailableMetric(MetricKind.INSUFFICIENT_METRICS)
        }
        return metrics.maxWith(ChainedComparator(ScoreComparator()))
    }

    /**
     * Non-numbers, NaN, infinities and negatives all become null here, so that metric is skipped.
     */
    private fun readDouble(metrics: Map<String, Any?>, key: String): Double? {
        return (metrics[key] as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0.0 }
    }

    private fun readBoolean(metrics: Map<String, Any?>, key: String): Boolean? {
        return metrics[key] as? Boolean
    }

    private class ScoreComparator : Comparator<QualityDecision> {
        override fun compare(first: QualityDecision, second: QualityDecision): Int {
            return compareValues(first.quality?.ordinal ?: -1, second.quality?.ordinal ?: -1)
        }
    }

    private class ChainedComparator(
        private val primary: Comparator<QualityDecision>,
    ) : Comparator<QualityDecision> {
        override fun compare(first: QualityDecision, second: QualityDecision): Int {
            return primary.compare(first, second)
                .takeIf { it != 0 }
                ?: compareValues(first.reason.priority, second.reason.priority)
        }
    }

    companion object
}
