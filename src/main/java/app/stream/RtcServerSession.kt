/*
 * Pairs a session resource URL with an optional Host header value.
 */
package app.stream

internal data class RtcServerSession(
val resourceUrl: String,
val hostHeader: String?,
)
