/*
 * Result of a send: nothing sent, a dispatched pending seek, or the failed intent.
 */
package com.dc.dcsdk

import app.stream.IntentPayload
import app.stream.PendingVodSeek

internal sealed class SendOutcome {
    data object None : SendOutcome()
    data class Dispatched(val pending: PendingVodSeek) : SendOutcome()
    data class Failed(val intent: IntentPayload) : SendOutcome()
}
