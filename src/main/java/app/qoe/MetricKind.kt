package app.qoe

/** Reason of a quality grade; priority breaks ties between equal grades (higher wins). */
enum class MetricKind(val priority: Int) {
    OK(0),
    NO_MEDIA_EXPECTED(0),
    MEDIA_STALLED(0),
    INSUFFICIENT_METRICS(0),
    RTT(1),
    UPLINK_LOSS(2),
    DOWNLINK_LOSS(2),
    BUFFERING(3),
    AUDIO_FREEZE(4),
    VIDEO_FREEZE(5),
    FIRST_FRAME(6),
    PLAY_START_FAILURE(7),
}
