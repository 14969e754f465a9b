package app.install

internal data class EventRecord(
    val eventId: String,
    val eventName: String,
    val payload: String,
    val timestamp: Long,
    val startedAt: Long?,
    val completedAt: Long?,
) {
    override fun toString(): String = "-"
}
