/*
 * Pairs the playback state to publish with an optional reconnect-active flag.
 */
package app.stream

data class VodLiveStateDecision(
    val publicState: PlaybackState,
    val reconnectActive: Boolean?
)
