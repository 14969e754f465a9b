/*
 * Stateless helpers for the streaming network layer. They cover tagging error maps with a failure
 * id, deciding whether an auth error may be retried, reading a size-capped UTF-8 body, checking
 * time limits and budgets, mapping connect error names to codes and choosing a recovery action.
 */
package app.stream

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

internal object NetworkUtils {
    fun randomId(): String = UUID.randomUUID().toString()

    /**
     * An id under either key returns the map unchanged. Otherwise a copy gains failure_id, and a
     * null error becomes a map holding only that key, so the result is never null.
     */
    fun withFailureId(error: Map<String, Any?>?, newId: () -> String = ::randomId): Map<String, Any?>? {
        if (error?.get("failureId") != null || error?.get("failure_id") != null) return error
        return (error ?: emptyMap()).toMutableMap().apply { put("failure_id", newId()) }
    }

    /**
     * True whenever retryable is false, or when refresh is on and a 403 arrives with auth_failed
     * or stream_not_found.
     */
    fun isAuthRetryable(
        retryable: Boolean,
        status: Int?,
        errorCode: String,
        refreshEnabled: Boolean
    ): Boolean = !retryable || (refreshEnabled && status == 403 &&
        (errorCode == "auth_failed" || errorCode == "stream_not_found"))

    /**
     * Reads at most limitBytes and closes the stream. The default 8192 with a 1024-byte buffer
     * means at most eight full reads, and a cut inside a multi-byte character decodes as a
     * replacement character.
     */
    fun readUtf8Limited(input: InputStream?, limitBytes: Int = 8192): String? {
        if (input == null) return null
        require(limitBytes > 0) { "limitBytes must be positive" }
        return input.use { stream ->
            val out = ByteArrayOutputStream(limitBytes.coerceAtMost(1024))
            var remaining = limitBytes
            val buffer = ByteArray(remaining.coerceAtMost(1024))
            while (remaining > 0) {
                val read = stream.read(buffer, 0, remaining.coerceAtMost(buffer.size))
                if (read <= 0) break
                out.write(buffer, 0, read)
                remaining -= read
            }
            out.toByteArray().toString(StandardCharsets.UTF_8)
        }
    }

    /**
     * A negative limit always counts as exceeded and zero means no limit. For example, limit 500
     * with 501 elapsed gives true.
     */
    fun isLimitExceeded(limitMs: Int, elapsedMs: Int): Boolean =
        limitMs < 0 || (limitMs > 0 && elapsedMs > limitMs)

    /**
     * Zero remaining is not exhausted, and a non-retryable error never is.
     */
    fun isBudgetExhausted(remainingMs: Int, retryable: Boolean): Boolean =
        remainingMs < 0 && retryable

    fun mapConnectError(errorName: String): String = when (errorName) {
        "DNS_FAILED" -> "dns_failed"
        "TIMEOUT" -> "connect_timeout"
        "CONNECT_FAILED" -> "connect_failed"
        else -> "whep_network_error"
    }

    /**
     * A passed deadline or a non-recoverable error is always TERMINAL; otherwise the recovering
     * flag picks between starting and continuing recovery.
     */
    fun chooseRecoveryAction(
        recoverable: Boolean,
        recovering: Boolean,
        deadlineExceeded: Boolean
    ): RecoveryAction = when {
        !deadlineExceeded && recoverable && !recovering -> RecoveryAction.INITIAL_RECOVERY_REQUEST
        !deadlineExceeded && recoverable -> RecoveryAction.RECOVERY_ATTEMPT_RESULT
        else -> RecoveryAction.TERMINAL
    }
}
