/*
 * Decides which QoE events are reported and trims each record's parameters to what its record type
 * needs. isEventReportable matches the event name, ignoring case, against a fixed milestone set,
 * with one exception that depends on the session type. filterReportParams walks the params in
 * order and keeps or drops each key by the first rule that matches.
 */
package app.qoe

import java.util.LinkedHashMap
import java.util.Locale

internal object QoeEventFilter {

    private val milestoneEvents = setOf(
        "PLAY_START",
        "ROUTE_DECISION",
        "AUDIO_RECOVERED",
        "VIDEO_RECOVERED",
        "MEDIA_RECOVERED",
        "FIRST_AUDIO_FRAME",
        "VIDEO_DECODER_SELECTED",
        "LOOP_POINT",
        "JOIN_START",
        "PUSH_START"
    )

    private val qualityMetricKeys = setOf(
        "networkAvailable",
        "networkSubtype",
        "connectionGeneration",
        "mediaUnavailableMs",
        "reconnectDowntimeMs",
        "routeNodeHost",
        "mediaRemotePort",
        "mediaTransport",
        "endpointSource",
        "windowQualityReasonValue",
        "windowQualityReasonThreshold",
        "windowQualityReasonUnit",
        "finalQualityReasonFirstTs",
        "finalQualityReasonLastTs",
        "finalQualityReasonValue",
        "finalQualityReasonThreshold",
        "finalQualityReasonUnit",
        "videoDownlinkJitterMs",
        "videoRenderFps",
        "videoDecodeFps",
        "videoEncodeFps",
        "renderFps",
        "bufferingCountTotal",
        "droppedFramesTotal"
    )

    private val deviceInfoKeys = setOf(
        "deviceModel",
        "cpuModel",
        "gpuModel",
        "videoDecodeStrategy"
    )

    private val remoteIpKeys = setOf(
        "mediaRemoteIp"
    )

    private val resourceKeys = setOf(
        "appCpu",
        "systemCpu",
        "memoryMb"
    )

    private val identityKeys = setOf(
        "peerUserId",
        "roomId",
        "userId"
    )

    /**
     * For example, "play_start" uppercases to PLAY_START and is reportable.
     * MEDIA_EXPECTATION_CHANGED is reportable for every session type except VOD_PLAY.
     */
    fun isEventReportable(sessionType: SessionType, event: String): Boolean {
        val normalized = event.uppercase(Locale.US)
        return when (normalized) {
            "MEDIA_EXPECTATION_CHANGED" -> sessionType != SessionType.VOD_PLAY
            else -> normalized in milestoneEvents
        }
    }

    fun filterReportParams(recordType: EventType, params: Map<String, Any?>): Map<String, Any?> {
        // LinkedHashMap keeps the input key order, and the extra slot leaves room for
        // reportProfile.
        val filtered = LinkedHashMap<String, Any?>(params.size + 1)
        params.forEach { (key, value) ->
            val keep = when {
                key in identityKeys -> true
                value is String && value.isEmpty() -> false
                key in qualityMetricKeys -> false
                key in deviceInfoKeys -> recordType == EventType.SESSION_START
                key in remoteIpKeys -> recordType == EventType.EVENT
                key in resourceKeys -> recordType == EventType.SESSION_END
                else -> true
            }
            if (keep) {
                filtered[key] = value
            }
        }
        // Every SESSION_START record carries reportProfile = "LITE", overwriting any incoming
        // value under that key.
        if (recordType == EventType.SESSION_START) {
            filtered["reportProfile"] = "LITE"
        }
        return filtered
    }
}
