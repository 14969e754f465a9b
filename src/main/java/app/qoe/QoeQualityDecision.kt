/*
 * Pairs send, receive and window quality decisions, and exposes the window decision's eligibility,
 * quality and reason name.
 */
package app.qoe

internal data class QoeQualityDecision(
    val send: QualityDecision,
    val recv: QualityDecision,
    val window: QualityDecision,
) {
    val isWindowAllowed: Boolean get() = window.eligible
    val windowMode: ConnectionQuality? get() = window.quality
    val windowModeName: String get() = window.reason.name
}
