/*
 * Immutable value pairing a url with an exact-url flag and an optional token.
 */
package app.stream

data class RtmpReconnectSource(
    val url: String,
    val forceExactUrl: Boolean,
    val authToken: String?,
)
