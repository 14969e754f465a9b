/*
 * Maps settings and RTC statistics snapshots to the types used by the renderer, the connection
 * layer and the stats callback. The internal entry points delegate to builders. Both stats entry
 * points end in buildStats, which derives the protocol-dependent net speed, CPU load and packet
 * loss fields. The two Long helpers are standalone comparisons with no shared state.
 */
package app.stream

import app.config.Config
import app.rtc.stats.RtcStatsCollector.RtcStatsSnapshot
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.render.ScaleSupport.ScalePolicy
import org.webrtc.RendererCommon
import java.util.Locale

internal fun toRenderMode(scale: AspectMode): ScalePolicy = buildRenderMode(scale)

internal fun toProtocolType(protocolType: ResultCallback): ConnectParams = buildProtocolType(protocolType)

internal fun RtcStatsSnapshot.toStatsForProtocol(protocol: String): DCLivePlayerStats = buildStats(this, protocol)

internal fun RtcStatsSnapshot.toStatsForFlag(isWhep: Boolean): DCLivePlayerStats = buildStatsForFlag(this, isWhep)

internal fun toScalingType(scale: AspectMode): RendererCommon.ScalingType = buildScalingType(scale)

internal fun Config.toBitrateConfig(): VodReconnectPolicy = buildBitrateConfig(this)

internal fun selectLatestValue(candidate: Long, value: Long, excludeCondition: Long, default: Long): Long {
    // Only a candidate equal to excludeCondition lets value through; otherwise the floor is 0.
    // With default 3 and value 10, a matching candidate gives 10 and any other candidate gives 3.
    return maxOf(if (candidate != excludeCondition) 0L else value, default)
}

internal fun isWithinWindow(timestamp: Long?, now: Long, windowMs: Long): Boolean {
    val lastRenderedAt = timestamp ?: return false
    val delta = now - lastRenderedAt
    // The half-open range rejects future timestamps (negative delta) and a delta equal to
    // windowMs. For example, now 1000, timestamp 900 and window 100 give false; a window of 0 or
    // less always gives false.
    return delta in 0 until windowMs
}

private fun buildRenderMode(scale: AspectMode): ScalePolicy {
    return when (scale) {
        // NONE has no separate mode and renders the same as fit.
        AspectMode.NONE,
        AspectMode.ASPECT_FIT -> ScalePolicy.Aspect(ScaleSupport.Mode.FIT)
        AspectMode.ASPECT_FILL -> ScalePolicy.Aspect(ScaleSupport.Mode.FILL)
    }
}

internal fun buildProtocolType(protocolType: ResultCallback): ConnectParams {
    return when (protocolType) {
        ResultCallback.RTMP -> ConnectParams.RTMP
        // WHEP and VOD media both connect over the RTC path; only RTMP differs.
        ResultCallback.WHEP,
        ResultCallback.VOD_MEDIA -> ConnectParams.RTC
    }
}

private fun buildStats(snapshot: RtcStatsSnapshot, protocol: String): DCLivePlayerStats {
    val normalizedProtocol = protocol
    // The match is exact and case-sensitive, so any other string, including `WHEP`, takes the
    // non-WHEP branches.
    val isWhepProtocol = normalizedProtocol == "whep"

    val downlink = snapshot.downlink
    val videoBitrateKbps = downlink.videoBitrateKbps
    val audioBitrateKbps = downlink.audioBitrateKbps
    val connection = downlink.connection
    // For WHEP the net speed is the sum of the video and audio bitrates. Otherwise a numeric
    // `tcpSpeedKbps` extra wins, and the sum is only the fallback.
    val protocolNetSpeedKbps = if (isWhepProtocol) {
        videoBitrateKbps + audioBitrateKbps
    } else {
        (snapshot.extras["tcpSpeedKbps"] as? Number)?.toInt()
            ?: (videoBitrateKbps + audioBitrateKbps)
    }
    // App CPU falls back from the snapshot extra to a fresh process sample, then to 0.0.
    val appCpuLoad = (snapshot.extras["app_cpu"] as? Number)?.toDouble()
        ?: ProcessStatsSampler.captureSnapshot().cpu?.processPercent
        ?: 0.0
    val systemCpuLoad = (snapshot.extras["system_cpu"] as? Number)?.toDouble() ?: 0.0
    // Missing numeric fields become 0, and packet loss is reported as -1.0 for non-WHEP protocols.
    return DCLivePlayerStats(
        playerType = normalizedProtocol,
        appCpuLoad = appCpuLoad,
        systemCpuLoad = systemCpuLoad,
        fps = downlink.fps?.toInt() ?: 0,
        videoBitrate = videoBitrateKbps,
        audioBitrate = audioBitrateKbps,
        netBitrate = protocolNetSpeedKbps,
        rtt = snapshot.rttMs?.toInt() ?: 0,
        videoWidth = downlink.width ?: 0,
        videoHeight = downlink.height ?: 0,
        timestamp = snapshot.timestampMs,
        isLoading = snapshot.isLoading,
        packetLossRate = if (isWhepProtocol) downlink.packetLossRatePct ?: 0.0 else -1.0,
        lastFreezeDurationMs = downlink.freezeDurationMs ?: 0L,
        freezeCount = downlink.freezeCount ?: 0L,
        totalFreezeCount = downlink.totalFreezeCount ?: 0L,
        totalFreezeDurationMs = downlink.totalFreezeDurationMs ?: 0L,
        videoCodec = downlink.videoCodec,
        audioCodec = downlink.audioCodec,
        connectionDescription = connection?.description ?: downlink.connectionDescription,
        connectionType = connection?.type?.name?.lowercase(Locale.ROOT)
    )
}

private fun buildStatsForFlag(snapshot: RtcStatsSnapshot, isWhep: Boolean): DCLivePlayerStats {
    val protocolType = if (isWhep) "whep" else "rtmp"
    return buildStats(snapshot, protocol = protocolType)
}

private fun buildScalingType(scale: AspectMode): RendererCommon.ScalingType {
    return when (scale) {
        AspectMode.NONE,
        AspectMode.ASPECT_FIT -> RendererCommon.ScalingType.SCALE_ASPECT_FIT
        AspectMode.ASPECT_FILL -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
    }
}

private fun buildBitrateConfig(config: Config): VodReconnectPolicy {
    // Out-of-range settings are clamped: a count of 50 becomes 30, and an interval of 500 ms
    // becomes 3000 ms.
    return VodReconnectPolicy(
        maxRetryTimes = config.reconnectCount.coerceIn(0, 30),
        retryIntervalMs = config.reconnectIntervalMs.coerceIn(3000L, 30000L)
    )
}
