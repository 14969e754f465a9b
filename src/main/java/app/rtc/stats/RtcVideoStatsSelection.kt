/*
 * Picks one outbound video, one inbound video and one inbound audio stream from a WebRTC stats
 * report and totals the video bytes sent and received. selectStats filters the report by type and
 * kind, prefers a stream matching the given SSRC or mid, and otherwise falls back to the stream
 * with the most bytes; the result keeps only stat ids and byte sums.
 */
package app.rtc.stats

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

internal data class RtcVideoStatsSelection(
    val outboundId: String?,
    val inboundId: String?,
    val inboundAudioId: String?,
    val sentVideoBytes: Long?,
    val receivedVideoBytes: Long?,
) {
    companion object {
        fun selectStats(
            report: RTCStatsReport,
            preferredOutboundSsrc: Long?,
            preferredInboundMid: String?,
        ): RtcVideoStatsSelection {
            val outboundStats = report.filterStatsByTypeAndKind("outbound-rtp", "video")
            val inboundVideoStats = report.filterStatsByTypeAndKind("inbound-rtp", "video")
            val inboundAudioStats = report.filterStatsByTypeAndKind("inbound-rtp", "audio")
            // 지정된 SSRC와 같은 송신 스트림이 있으면 그것을 선택하고, 없으면 가장 많이 보낸 스트림을 선택한다.
            val outboundStat = outboundStats
                .firstOrNull { stats -> preferredOutboundSsrc != null && (stats.members["ssrc"] as? Number)?.toLong() == preferredOutboundSsrc }
                ?: outboundStats.maxByOrNull { stats -> stats.members.getLongMember("bytesSent") }
            // A null preferredInboundMid never matches, so the byte fallback is used; the mid
            // member is compared by plain equality with the given string.
            val inboundStat = inboundVideoStats.firstOrNull { stats ->
                preferredInboundMid != null && stats.members["mid"] == preferredInboundMid
            } ?: inboundVideoStats.maxByOrNull { stats -> stats.members.getLongMember("bytesReceived") }
            // Audio has no preferred key: the most bytesReceived wins, ties keep the first stream
            // found, and no audio streams give null.
            val inboundAudioStat = inboundAudioStats.maxByOrNull { stats -> stats.members.getLongMember("bytesReceived") }
            // The byte totals include every stream of that kind, whichever is selected, and are
            // null only when no such stream exists; e.g. 100 and 250 sent give 350.
            return RtcVideoStatsSelection(
                outboundId = outboundStat?.id,
                inboundId = inboundStat?.id,
                inboundAudioId = inboundAudioStat?.id,
                sentVideoBytes = outboundStats
                    .takeIf { it.isNotEmpty() }
                    ?.sumOf { stats -> stats.members.getLongMember("bytesSent") },
                receivedVideoBytes = inboundVideoStats.takeIf { it.isNotEmpty() }
                    ?.sumOf { stats -> stats.members.getLongMember("bytesReceived") },
            )
        }

        private fun RTCStatsReport.filterStatsByTypeAndKind(
            type: String,
            kind: String,
        ): List<RTCStats> {
            // A stat with a kind member is judged by it alone; mediaType is read only when kind is
            // absent.
            return statsMap.values.filter { stats ->
                stats.type == type &&
                    (stats.members["kind"] ?: stats.members["mediaType"]) == kind
            }
        }

        private fun Map<String, Any>.getLongMember(name: String): Long {
            // Missing or non-numeric members count as 0 in both the max and the sum.
            return ((this[name] as? Number)?.toLong()) ?: 0L
        }
    }
}
