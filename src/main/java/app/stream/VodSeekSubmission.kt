/*
 * Bundles a VOD seek intent with the pending seek dispatched for it, if any.
 */
package app.stream

internal data class VodSeekSubmission(
    val intent: IntentPayload,
    val dispatched: PendingVodSeek?,
)
