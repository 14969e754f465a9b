package app.qoe

/**
 * Value, threshold and unit are optional and default to null.
 */
internal data class QoeMetricDecision(
    val quality: ConnectionQuality?,
    val reason: QoeLabelReason,
    val eligible: Boolean,
    val value: Double? = null,
    val threshold: Double? = null,
    val unit: QoeMetricUnit? = null
)
