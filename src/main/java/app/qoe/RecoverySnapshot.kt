package app.qoe

/** A reconnect that ended: the connection generation it reached and how long media was down. */
internal data class RecoverySnapshot(
    val connectionGeneration: Long,
    val costMs: Long,
)
