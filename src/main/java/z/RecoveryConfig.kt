package z

/** A live recovery's budget: how many reconnect attempts, and the interval between them. */
data class RecoveryConfig(val maxAttempts: Int, val intervalMs: Long)
