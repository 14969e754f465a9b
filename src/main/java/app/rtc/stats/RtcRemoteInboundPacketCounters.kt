/*
 * Holds remote loss and round-trip counters tied to an outbound id, and tells whether a newer
 * reading changed.
 */
package app.rtc.stats

data class RtcRemoteInboundPacketCounters(
    val outboundId: String,
    val packetsLost: Long,
    val roundTripTimeMeasurements: Long?,
    val totalRoundTripTime: Double?
) {
    /**
     * With both measurement counts present, only their growth decides: 5 against 5 gives false
     * whatever the loss.
     */
    fun isDifferentFrom(old: RtcRemoteInboundPacketCounters): Boolean {
        val m = roundTripTimeMeasurements
        val omd = old.roundTripTimeMeasurements
        if (m != null && omd != null) return m > omd
        if (packetsLost != old.packetsLost) return true
        val t = totalRoundTripTime
        val ot = old.totalRoundTripTime
        if (t != null && ot != null && t != ot) return true
        return false
    }
}
