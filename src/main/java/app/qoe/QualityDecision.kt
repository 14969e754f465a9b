/*
 * Carries a quality verdict, the metric that decided it, eligibility and optional measured value.
 */
package app.qoe

internal data class QualityDecision(
    val quality: ConnectionQuality?,
    val reason: MetricKind,
    val eligible: Boolean,
    val value: Double? = null,
    val threshold: Double? = null,
    val unit: MetricUnit? = null
)
