package app.install

/** One outbox event; the row columns hold its attempt count, HTTP failures, next attempt and last failure. */
internal data class Event(
    val eventId: String,
    val type: String,
    val occurrenceKey: String,
    val occurredAt: String,
    val params: Map<String, String>,
    val installationId: String,
    val endpoint: String,
    val idempotencyKey: String?,
    val canonicalPayload: String,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val lastFailure: String,
    val clockOffsetMillis: Long,
    val clockLearned: Boolean,
    val endedClockLearned: Boolean,
    val httpFailureCount: Int = 0,
) {
    override fun toString(): String = "-"
}
