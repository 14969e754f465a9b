/*
 * Holds one session's start and end times, its duration and optional clock offsets; toString hides
 * every field.
 */
package app.install

internal data class EventRecord(
    val sessionId: String,
    val occurredAt: String,
    val endedAt: String,
    val durationMillis: Long,
    val occurredClockOffsetMillis: Long?,
    val endedClockOffsetMillis: Long?,
) {
    override fun toString(): String = "-"
}
