/*
 * Result of resolving a request: a source with its route decision, or a failure reason with a
 * possibly null request id.
 */
package com.dc.dcsdk

import app.stream.ExternalRtmpRouteDecision
import app.stream.ExternalRtmpSource
import app.stream.FailureReason

internal sealed interface RequestOutcome {
    data class Resolved(
        val source: ExternalRtmpSource,
        val decision: ExternalRtmpRouteDecision,
    ) : RequestOutcome

    data class Failed(
        val requestId: String?,
        val reason: FailureReason,
    ) : RequestOutcome
}
