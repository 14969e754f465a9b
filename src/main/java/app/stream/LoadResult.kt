package app.stream

/**
 * Success defaults to empty lists and DcLogLoss.empty(). Failed carries the cause.
 */
sealed interface LoadResult {
    data class Success(
        val files: List<CachedEntry> = emptyList(),
        val pendingLoss: DcLogLoss = DcLogLoss.empty(),
        val skipped: List<CachedEntry> = emptyList(),
    ) : LoadResult

    data class Failed(val cause: Throwable) : LoadResult
}
