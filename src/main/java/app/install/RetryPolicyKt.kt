package app.install

const val EVENT_RETRY_FAST_BASE_MS = 1_000L

const val EVENT_RETRY_FAST_CAP_MS = 15 * 60_000L

const val EVENT_RETRY_SLOW_BASE_MS = 1_000L

const val EVENT_RETRY_SLOW_CAP_MS = 60_000L

const val EVENT_RETRY_MAX_ATTEMPTS = 5_760

const val RETRY_AFTER_CAP_MS = 15 * 60_000L

/**
 * Exponential backoff with deterministic jitter; an optional [hint] acts as a lower bound.
 */
internal fun computeBackoffMillis(key: String, attempt: Int, hint: Long?, fast: Boolean): Long {
    val base = if (fast) EVENT_RETRY_FAST_BASE_MS else EVENT_RETRY_SLOW_BASE_MS
    val cap = if (fast) EVENT_RETRY_FAST_CAP_MS else EVENT_RETRY_SLOW_CAP_MS
    val exp = (base shl minOf((attempt - 1).coerceAtLeast(0), 10)).coerceAtMost(cap)
    var h = 0x6a09e667f3bcc909L xor attempt.toLong()
    for (c in key) h = h * 31 xor c.code.toLong()
    val jittered = (h ushr 1) % 1001L * exp / 1000L
    // The hint is a floor: never schedule a retry sooner than it asks for.
    val delayed = if (hint != null) jittered.coerceAtLeast(hint.coerceIn(0L, RETRY_AFTER_CAP_MS)) else jittered
    return delayed
}

internal fun retryOrDrop(key: String, attempt: Int, kind: String, now: Long, dao: EventOutbox, log: (String) -> Unit) {
    if (attempt + 1 >= EVENT_RETRY_MAX_ATTEMPTS) {
        dao.remove(key)
        log("Install+ dropped an unreadable event row: still failing after $EVENT_RETRY_MAX_ATTEMPTS attempts ($kind)")
    } else {
        dao.insert(key, kind, now, null, true)
    }
}

internal fun assertSameKey(stored: String, incoming: String) {
    if (stored.isNotEmpty() && incoming.isNotEmpty() && stored != incoming) {
        throw IdempotencyConflict()
    }
}

internal fun isExpired(event: Event, now: Long): Boolean {
    if (event.nextAttemptAtMillis <= now) return true
    // More than 15 minutes ahead still counts as due when the issue time is at most
    // five minutes past the corrected clock.
    if (event.nextAttemptAtMillis - now > 900_000L) {
        val iss = DateUtils.parseIsoTimestamp(event.occurredAt)
        if (iss != null && iss <= ClockSource.correctedTimeMillis(now, 2) + 300_000L) {
            return true
        }
    }
    return false
}
