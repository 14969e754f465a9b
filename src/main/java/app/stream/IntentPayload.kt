package app.stream

/** A VOD seek intent: the span from the position it starts at to the target it ends at. */
data class IntentPayload(val startMs: Long, val endMs: Long)
