package app.rtc.stats

/**
 * Serialises reads of a player with whoever releases it; a collector's reads run one at a time
 * inside [withAccess].
 */
internal class AccessGuard {
    private val lock = Any()

    fun <T> withAccess(block: () -> T): T = synchronized(lock, block)
}

/**
 * Reads the player under [guard] while [isCurrent] holds, then builds the result from that reading
 * outside the guard. Null when the loop is no longer current or nothing was read.
 */
internal fun <T : Any, R : Any> readWithPlayerAccess(guard: AccessGuard, isCurrent: () -> Boolean, read: () -> T?, build: (T) -> R?): R? {
    val reading = guard.withAccess { if (isCurrent()) read() else null } ?: return null
    return if (isCurrent()) build(reading) else null
}
