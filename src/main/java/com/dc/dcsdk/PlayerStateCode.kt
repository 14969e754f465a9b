package com.dc.dcsdk

/** The state codes RtmpPlayer reports; PlayerStateHolder maps them to PlaybackState. */
enum class PlayerStateCode {
    SCPlayerStateIdle,
    SCPlayerStateConnecting,
    SCPlayerStatePlaying,
    SCPlayerStatePaused,
    SCPlayerStateStoppedOrEnded,
    SCPlayerStateFailed,
}
