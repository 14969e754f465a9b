/*
 * Pairs an original URL with its parsed parts; port and query are optional.
 */
package app.stream

internal data class ExternalRtmpSource(
    val originalUrl: String,
    val scheme: String,
    val host: String,
    val port: Int?,
    val rawPath: String,
    val rawQuery: String?,
)
