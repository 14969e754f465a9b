package app.qoe

/** Record types; the wire name is the `type` of an uploaded event. */
enum class EventType(val wireName: String, val label: String) {
    SESSION_START("SESSION_START", "start"),
    SESSION_END("SESSION_END", "end"),
    PERIOD_REPORT("PERIOD_REPORT", "period"),
    EVENT("EVENT", "event"),
}
