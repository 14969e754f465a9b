/*
 * Sent packet total, plus a retransmitted-packet count that may be null.
 */
package app.rtc.stats

data class RtcOutboundPacketCounters(
    val packetsSent: Long,
    val retransmittedPacketsSent: Long?
)
