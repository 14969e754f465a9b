/*
 * Maps a failed WHEP HTTP response status and body text to a WhepHttpFailure with a code,
 * fatality, classification source and transport detail. Only statuses outside 400–499 are fatal,
 * and 401 and 403 are further split by body markers and token-expiry timing.
 */
package app.stream

import java.util.Locale

internal object StreamErrorMapper {
    private val expiredMarkers = listOf("expired")
    private val streamNotFoundMarkers = listOf(
        "invalid stream",
        "stream not found",
        "no such stream",
        "stream_not_found",
        "invalid_stream",
    )
    private val reasonCodes = setOf(
        "HTTP_RESPONSE_BODY",
        "HTTP_DATE",
        "LOCAL_CLOCK_CONFIDENT",
    )

    fun classify(
        status: Int,
        message: String?,
        dateSec: Long? = null,
        expiresAtSec: Long? = null,
        nowSec: Long = System.currentTimeMillis() / 1000L,
    ): WhepHttpFailure {
        // Locale.US keeps lowercasing independent of the device locale; a null message matches no
        // marker.
        val lower = message.orEmpty().lowercase(Locale.US)
        // Anything outside 400..499, including 2xx, 3xx and 5xx, is treated as a fatal server
        // error.
        if (status !in 400..499) {
            return WhepHttpFailure(
                "whep_server_error",
                fatal = true,
                classificationSource = "HTTP_STATUS",
                transportDetailCode = "HTTP_SERVER_ERROR",
            )
        }
        if (status == 408 || status == 429) {
            return WhepHttpFailure(
                "whep_http_$status",
                fatal = false,
                classificationSource = "HTTP_STATUS",
                transportDetailCode = if (status == 408) "HTTP_REQUEST_TIMEOUT" else "HTTP_TOO_MANY_REQUESTS",
            )
        }
        if (status == 401 || status == 403) {
            val authDateSec = dateSec ?: nowSec
            // Seconds until expiry, measured from the response date or else from the local clock,
            // clamped into Int range.
            val tokenExpiryDelta = expiresAtSec?.let { expiry ->
                (expiry - authDateSec).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
            }
            val expired = expiredMarkers.any(lower::contains)
            val streamNotFound = streamNotFoundMarkers.any(lower::contains)
            val reason = when {
                expired || streamNotFound -> "HTTP_RESPONSE_BODY"
                // Body markers win. Otherwise the reason comes from a response date at or after
                // expiry, or, with no date, from a local clock more than 120 s past expiry; for
                // example, now 1200 and expiry 1000 gives 200 > 120.
                dateSec != null && expiresAtSec != null && dateSec >= expiresAtSec -> "HTTP_DATE"
                dateSec == null && expiresAtSec != null && nowSec - expiresAtSec > 120L -> "LOCAL_CLOCK_CONFIDENT"
                else -> "HTTP_STATUS"
            }
            // Body expiry beats stream-not-found when both match; an HTTP_STATUS reason yields
            // auth_failed, and any timing reason yields token_expired.
            val code = when {
                expired -> "token_expired"
                streamNotFound -> "stream_not_found"
                reason !in reasonCodes -> "auth_failed"
                else -> "token_expired"
            }
            return WhepHttpFailure(
                code,
                fatal = false,
                classificationSource = reason,
                transportDetailCode = if (code == "stream_not_found") "STREAM_NOT_FOUND" else "AUTH_REJECTED",
                tokenExpiryDeltaSec = tokenExpiryDelta,
            )
        }
        // Remaining 4xx statuses such as 404 become a non-fatal whep_http_404.
        val code = "whep_http_$status"
        return WhepHttpFailure(
            code,
            fatal = false,
            classificationSource = "HTTP_STATUS",
            transportDetailCode = "HTTP_CLIENT_ERROR",
        )
    }
}
