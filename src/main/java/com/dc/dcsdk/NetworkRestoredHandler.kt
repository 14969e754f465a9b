/*
 * Sets both network flags to online, then takes one of two paths. A started player with a source
 * that is not reconnecting only clears networkLostAt and reports connecting. Otherwise, unless
 * stopped, a reconnect can start at once, but only when the profile lease is valid, a player
 * exists, the reconnect deadline is set and still in the future, and its job is active.
 */
package com.dc.dcsdk

import app.stream.Logger
import com.dc.dcsdk.PlayerStateCode

/**
 * Handles a restored network connection.
 *
 * Marks the network online again and, while a reconnect is pending and its job
 * is still running, triggers that reconnect immediately.
 */
internal suspend fun RtmpPlayer.networkRestoredHandler() {
        networkOnline = true
        networkAvailable = true

        if (networkOnline && !isReconnecting && isStarted && hasSource) {
            networkLostAt = 0L
            updateState(
                PlayerStateCode.SCPlayerStateConnecting,
                "network restored"
            )
            return
        }
        if (stopped) {
            return
        }

        if (networkOnline && currentProfileLease.isValid) {
            val remainingDelay = remainingReconnectDelay()
            if (reconnectDeadlineTimestamp != 0L && remainingDelay > 0L && hasPlayer) {
                if (reconnectJob?.isActive == true) {
                    Logger.debug("RtmpPlayer", "Network restored, trigger immediate player reconnect; remaining=${remainingDelay}ms")
                    updateStateWithExtras(
                        PlayerStateCode.SCPlayerStateConnecting,
                        "网络已恢复，立即重连（剩余${remainingDelay}ms）",
                        stateExtras
                    )
                    startReconnect()
                    // Zeroing the deadline after startReconnect makes a second restore event fail
                    // the check above, so it does not trigger the reconnect again.
                    reconnectDeadlineTimestamp = 0L
                }
            }
        }
}
