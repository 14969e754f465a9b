package com.dc.dcsdk

import kotlinx.coroutines.Deferred

/**
 * Waits for [pending], then retries with [retrySource] if the reconnect is still due.
 */
internal suspend fun RtmpPlayer.delayedRetry(
    pending: Deferred<*>,
    delayMillis: Long,
    retrySource: MediaSource
) {
    // Runs only after pending completes. The reconnect is cancelled even when the due check below
    // drops the retry.
    pending.await()
    cancelReconnect()
    if (!isReconnectDue(delayMillis)) {
        return
    }
    playSource(retrySource, delayMillis)
}
