/*
 * Runs the body of a delayed reconnect. After the wait it clears isReconnecting and asks
 * profileLeaseProvider for a source. With no provider it falls back to the stored URL and tcUrl;
 * if a provider exists but returns null, it stops reconnecting and reports a fatal
 * auth_refresh_required failure. Exceptions other than cancellation are logged and turned into a
 * failed state.
 */
package com.dc.dcsdk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.stream.Logger
import com.dc.dcsdk.PlayerStateCode

/**
 * Waits [delayMillis], then reconnects [player] with a fresh source from its
 * provider, or with its stored URL when no provider is set.
 */
internal suspend fun CoroutineScope.reconnectJob(delayMillis: Long, player: RtmpPlayer) {
    try {
        delay(delayMillis)
        // Returns without reconnecting if the scope is no longer active once the wait ends.
        if (!isActive) return

        // The delay is read once here, and whichever branch runs below passes this value on.
        val reconnectDelay = player.reconnectDelay
        player.isReconnecting = false

        val provider = player.profileLeaseProvider
        val reconnectSource = provider?.invoke()
        if (provider != null && reconnectSource == null) {
            player.stopReconnect()
            player.updateStateWithExtras(
                PlayerStateCode.SCPlayerStateFailed,
                "auth_refresh_required",
                mapOf(
                    "protocol" to "rtmp",
                    "error_code" to "auth_refresh_required",
                    "phase" to "RECONNECT_PREFLIGHT",
                    "recoverable" to false,
                    "classification_source" to "SDK_CREDENTIAL_PROVIDER",
                    "transport_detail_code" to "CREDENTIAL_UNAVAILABLE",
                    "fatal" to true
                )
            )
            return
        }
        if (reconnectSource != null) {
            player.playWithLease(reconnectSource, reconnectDelay)
        } else {
            player.restartWithSource(
                MediaSource.Url(
                    player.sourceUrl, rtmpTcUrl = player.rtmpTcUrl
                ), reconnectDelay
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a reconnect failure by
        // the catch below.
        throw e
    } catch (e: Exception) {
        Logger.errorWithThrowable("RtmpPlayer", "❌ 重连过程中发生异常", e)
        player.isReconnecting = false
        player.updateState(PlayerStateCode.SCPlayerStateFailed, "重连异常: ${e.message}")
    }
}
