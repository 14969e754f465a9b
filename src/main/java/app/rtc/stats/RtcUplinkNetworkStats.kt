/*
 * Holds one uplink network sample: round-trip time, loss percentages, lost and total packet
 * deltas, feedback flags and per-key outbound and remote-inbound counters, with numeric fields
 * nullable so an absent measurement stays distinct from zero.
 */
package app.rtc.stats

data class RtcUplinkNetworkStats(
    val rttMs: Double?,
    val remoteLossPercent: Double?,
    val retransmissionLossPercent: Double?,
    val rtcLostPacketsDelta: Long?,
    val rtcTotalPacketsDelta: Long?,
    val feedbackPresent: Boolean,
    val feedbackUpdated: Boolean,
    val outboundCounters: Map<String, RtcOutboundPacketCounters>,
    val remoteInboundCounters: Map<String, RtcRemoteInboundPacketCounters>,
) {
    /**
     * Prints the label RtcUplinkNetwork rather than the class name that the generated data-class
     * toString would use.
     */
    override fun toString(): String =
        "RtcUplinkNetwork(rttMs=$rttMs, remoteLossPercent=$remoteLossPercent, " +
            "retransmissionLossPercent=$retransmissionLossPercent, rtcLostPacketsDelta=$rtcLostPacketsDelta, " +
            "rtcTotalPacketsDelta=$rtcTotalPacketsDelta, feedbackPresent=$feedbackPresent, " +
            "feedbackUpdated=$feedbackUpdated, outboundCounters=$outboundCounters, " +
            "remoteInboundCounters=$remoteInboundCounters)"
}
