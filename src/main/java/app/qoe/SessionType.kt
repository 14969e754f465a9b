package app.qoe

/** Kind of session a QoE record belongs to; sent by name. */
enum class SessionType {
    LIVE_PUSH,
    LIVE_PULL,
    RTMP_PUSH,
    RTMP_PULL,
    RTC_PUSH,
    RTC_PULL,
    RTC_PUBLISH,
    RTC_SUBSCRIBE,
    RTC_CALL,
    INTERACTIVE_CALL,
    VOD_PLAY,
}
