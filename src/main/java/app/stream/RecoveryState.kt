package app.stream

/** Where a live recovery stands. */
enum class RecoveryState { IDLE, RECONNECTING, AUDIO_RECOVERED, VIDEO_RECOVERED, RECOVERED, FAILED }
