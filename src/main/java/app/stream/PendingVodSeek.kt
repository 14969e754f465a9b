package app.stream

/**
 * Pending VOD seek; the start and end read through to intent.
 */
internal data class PendingVodSeek(val requestId: Int, val intent: IntentPayload) {
    val intentStartMs: Long get() = intent.startMs
    val intentEndMs: Long get() = intent.endMs
}
