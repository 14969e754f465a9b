/*
 * Tracks one playback state that changes only when a different value is set. It also supplies
 * stateless helpers that translate player codes into that state and choose what to show when a
 * reconnect begins.
 */
package com.dc.dcsdk

import app.stream.PlaybackState
import com.dc.dcsdk.PlayerStateCode

internal class PlayerStateHolder(
    private var currentState: PlaybackState = PlaybackState.Idle,
) {
    fun state(): PlaybackState = currentState

    fun setState(newState: PlaybackState): Boolean {
        // A repeat value is ignored and reported as false; only a real change returns true.
        if (newState == currentState) return false
        currentState = newState
        return true
    }

    companion object {
        fun mapPlayerState(playerState: PlayerStateCode): PlaybackState? = when (playerState) {
            // Idle maps to null rather than PlaybackState.Idle, so callers must treat null as no
            // new state.
            PlayerStateCode.SCPlayerStateIdle -> null
            PlayerStateCode.SCPlayerStateConnecting -> PlaybackState.Connecting
            PlayerStateCode.SCPlayerStatePlaying -> PlaybackState.Playing
            PlayerStateCode.SCPlayerStatePaused -> PlaybackState.Paused
            PlayerStateCode.SCPlayerStateStoppedOrEnded -> PlaybackState.StoppedOrEnded
            PlayerStateCode.SCPlayerStateFailed -> PlaybackState.Failed
        }

        fun nextOnReconnect(
            currentState: PlaybackState,
            hasConnectedOnce: Boolean,
        ): PlaybackState = when (currentState) {
            PlaybackState.Failed -> PlaybackState.Connecting
            // Connecting becomes Reconnecting when hasConnectedOnce is false and stays Connecting
            // when it is true; Failed restarts at Connecting.
            PlaybackState.Connecting -> if (hasConnectedOnce) PlaybackState.Connecting else PlaybackState.Reconnecting
            else -> PlaybackState.Reconnecting
        }
    }
}
