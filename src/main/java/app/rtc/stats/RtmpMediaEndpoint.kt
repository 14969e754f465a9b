/*
 * Holds an RTMP endpoint's route node host, remote IP and port, each nullable.
 */
package app.rtc.stats

data class RtmpMediaEndpoint(
    val routeNodeHost: String?,
    val remoteIp: String?,
    val remotePort: Int?,
)
