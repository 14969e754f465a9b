package app.stream

/** Live 兜底恢复状态快照。 */
data class DCLiveRecoverySnapshot(
    val recoveryId: Long,
    val state: RecoveryState,
    val reasonCode: String?,
    val protocol: String,
    val attempt: Int,
    val maxAttempts: Int,
    val remainingAttempts: Int,
    val retryIntervalMs: Long,
    val startedAtElapsedMs: Long,
    val elapsedMs: Long,
    val networkAvailable: Boolean,
    val audioRecovered: Boolean,
    val videoRecovered: Boolean,
)
