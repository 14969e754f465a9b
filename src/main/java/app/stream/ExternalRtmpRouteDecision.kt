/*
 * Routing result for an external RTMP request: the connect mode, the target host and an optional
 * port.
 */
package app.stream

internal data class ExternalRtmpRouteDecision(
    val requestId: String,
    val mode: ConnectMode,
    val connectHost: String,
    val connectPort: Int?
)
