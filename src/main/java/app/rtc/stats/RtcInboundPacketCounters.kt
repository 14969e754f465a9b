/*
 * Received and lost packet totals, plus NACK and retransmission counts that may be null.
 */
package app.rtc.stats

data class RtcInboundPacketCounters(
    val packetsReceived: Long,
    val packetsLost: Long,
    val nackCount: Long?,
    val retransmittedPacketsReceived: Long?
)
