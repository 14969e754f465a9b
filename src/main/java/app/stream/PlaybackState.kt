package app.stream

/** What a live or VOD player is doing, as its listeners are told. */
enum class PlaybackState { Idle, Connecting, Playing, Paused, Reconnecting, StoppedOrEnded, Failed, SWITCHING }
