/*
 * Names a media address, with a port and protocol that may be null.
 */
package app.rtc.stats

data class RtcMediaEndpoint(
    val address: String,
    val port: Int?,
    val protocol: String?
)
