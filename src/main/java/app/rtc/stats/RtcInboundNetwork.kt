/*
 * Gathers inbound loss, jitter and packet deltas; copy() shares, rather than clones, the mutable
 * counters map.
 */
package app.rtc.stats

data class RtcInboundNetwork(
    val lossPercent: Double?,
    val jitterMs: Double?,
    val audioJitterMs: Double?,
    val videoJitterMs: Double?,
    val rtcLostPacketsDelta: Long?,
    val rtcResidualLostPacketsDelta: Long?,
    val rtcTotalPacketsDelta: Long?,
    val packetsAdvanced: Boolean,
    val counters: MutableMap<String, RtcInboundPacketCounters>
)
