package com.dc.dcsdk

import com.dc.dcsdk.PlayerStateCode

/**
 * Handles a lost network connection.
 *
 * Marks the network unavailable and, while an active stream is not already
 * reconnecting, reports [PlayerStateCode.SCPlayerStateConnecting].
 */
internal suspend fun RtmpPlayer.networkLostHandler() {
        networkOnline = false
        networkAvailable = false
        // Only a started player with a source that is not already reconnecting reports the loss.
        if (!isReconnecting && isStarted && hasSource) {
            updateState(PlayerStateCode.SCPlayerStateConnecting, "network lost")
        }
}
