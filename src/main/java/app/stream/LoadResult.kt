package app.stream

import java.io.File

/**
 * Success defaults to empty lists and DCLogLoss.EMPTY. Failed carries the cause.
 */
internal sealed interface LoadResult {
    data class Success(
        val files: List<File> = emptyList(),
        val pendingLoss: DCLogLoss = DCLogLoss.EMPTY,
        val skipped: List<File> = emptyList(),
    ) : LoadResult

    data class Failed(val cause: Throwable) : LoadResult
}
