/*
 * Polls a WebRTC stats report on a fixed delay and turns each one into an RtcStatsSnapshot with
 * uplink and downlink figures and a round-trip time, handing it to a Listener. The coroutine in
 * start keeps the previous round's byte totals, freeze counters and per-stream packet counters in
 * local variables. Bitrates, loss rates and freeze deltas are the difference between two
 * consecutive reports, so the first snapshot after start reports zero bitrates and zero deltas.
 * The helper methods each scan the report's statsMap by stats type. computeInboundStats and
 * computeOutboundStats return the counter maps that the loop passes back to them on the next
 * round.
 */
package app.rtc.stats

import app.stream.Logger
import app.stream.DCVideoDecoderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The scope owns the polling job, and baseTimeMs is the pause in milliseconds after each poll,
 * whether or not a report came back.
 */
class RtcStatsCollector(
    private val scope: CoroutineScope,
    private val baseTimeMs: Long
) {

    /**
     * Figures for one direction. Bitrates are in kilobits per second. Freeze durations and the two
     * received values come from the inbound counters. audioReceived and videoReceived hold byte
     * deltas since the previous report, not totals.
     */
    data class DirectionStats(
        val fps: Double?,
        val width: Int?,
        val height: Int?,
        val videoBitrateKbps: Int,
        val audioBitrateKbps: Int,
        val videoCodec: String?,
        val audioCodec: String?,
        val packetLossRate: Double? = null,
        val framesDecoded: Long? = null,
        val framesEncoded: Long? = null,
        val freezeCount: Long? = null,
        val totalFreezesDurationMs: Long? = null,
        val interruptionCount: Long? = null,
        val totalInterruptionDurationMs: Long? = null,
        val qualityLimitationReason: String? = null,
        val videoDecoder: String? = null,
        val isHardwareDecode: Boolean? = null,
        val packetLossRatePct: Double? = packetLossRate,
        val freezeCountDelta: Long? = null,
        val freezeDurationMsDelta: Long? = null,
        val totalFreezeCount: Long? = null,
        val totalFreezeDurationMs: Long? = null,
        val videoDecoderInfo: DCVideoDecoderInfo? = null,
        val audioReceived: Long = 0L,
        val videoReceived: Long = 0L
    )

    /**
     * One sampled report. timestampNs comes from the report's own clock. timestampMs defaults to
     * the wall-clock time when the snapshot is built. extras carries the map from getIceStats.
     */
    data class RtcStatsSnapshot(
        val timestampNs: Long,
        val uplink: DirectionStats,
        val downlink: DirectionStats,
        val rttMs: Double?,
        val extras: Map<String, Any?> = emptyMap(),
        val timestampMs: Long = System.currentTimeMillis(),
        val isLoading: Boolean = false
    )

    interface Listener {
        /**
         * Called on the collector's coroutine, which runs on Dispatchers.Default. It is called
         * once for each non-null report, before the previous-round state is updated.
         */
        fun onSnapshot(snapshot: RtcStatsSnapshot)
    }

    private var job: Job? = null

    /**
     * Wall-clock milliseconds of the last snapshot delivered, or null before the first one. It is
     * volatile because the polling coroutine writes it and other threads read it through
     * lastReportTime.
     */
    @Volatile
    private var lastReportTimeMs: Long? = null

    /**
     * Only stored and returned by setReportId and getReportId. It is volatile so a value set from
     * any thread is visible to readers.
     */
    @Volatile
    private var reportId: String? = null

    fun setReportId(reportId: String?) {
        this.reportId = reportId
    }

    /**
     * Starts polling unless a job is already running. reportProvider may return null to skip a
     * round. shouldContinue is checked before each poll, and returning false ends the loop for
     * good, so start must be called again to resume.
     */
    fun start(
        reportProvider: suspend () -> RTCStatsReport?,
        shouldContinue: () -> Boolean,
        listener: Listener
    ) {
        // A second call while the job is active is ignored, so two loops never feed the same
        // listener.
        if (job?.isActive == true) return

        // All delta state lives inside this coroutine. A stop followed by start therefore begins
        // from scratch, and the first snapshot has zero bitrates.
        job = scope.launch(Dispatchers.Default) {
            // These hold the previous report's values. They stay null until the first non-null
            // report, which makes computeBitrateKbps return 0 and counterDelta return 0 for that
            // first snapshot.
            var previousTimestampNs: Long? = null
            var previousUplinkVideoBytes: Long? = null
            var previousUplinkAudioBytes: Long? = null
            var previousDownlinkVideoBytes: Long? = null
            var previousDownlinkAudioBytes: Long? = null
            var previousFreezeCount: Long? = null
            var previousFreezeDurationMs: Long? = null
            // Per-stream counter maps keyed by stats id, as returned by the previous round's
            // computeInboundStats and computeOutboundStats.
            var previousInbound: Map<String, RtcInboundPacketCounters> = emptyMap()
            var previousOutbound: Map<String, RtcOutboundPacketCounters> = emptyMap()
            var previousRemoteInbound: Map<String, RtcRemoteInboundPacketCounters> = emptyMap()

            // The loop ends on cancellation or when shouldContinue turns false. The delay at the
            // bottom is also a cancellation point.
            while (isActive && shouldContinue()) {
                // A null report leaves every previous value untouched, so the next real report is
                // measured against the last real one.
                val report = reportProvider()
                if (report != null) {
                    // timestampUs is in microseconds
                    val timestampNs = timesThousand(report.timestampUs)
                    // Maps codec stats ids to display names, so that the codecId on each rtp
                    // stream can be resolved below.
                    val codecs = buildCodecMap(report)
                    var uplinkVideoBytes: Long? = null
                    var uplinkAudioBytes: Long? = null
                    var uplinkFps: Double? = null
                    var uplinkWidth: Int? = null
                    var uplinkHeight: Int? = null
                    var uplinkVideoCodec: String? = null
                    var uplinkAudioCodec: String? = null
                    var framesEncoded: Long? = null
                    var qualityLimitationReason: String? = null
                    var downlinkVideoBytes: Long? = null
                    var downlinkAudioBytes: Long? = null
                    var downlinkFps: Double? = null
                    var downlinkWidth: Int? = null
                    var downlinkHeight: Int? = null
                    var downlinkVideoCodec: String? = null
                    var downlinkAudioCodec: String? = null
                    var framesDecoded: Long? = null
                    var freezeCount: Long? = null
                    var freezeDurationMs: Long? = null

                    // With several streams of the same kind and direction, byte counts are summed.
                    // Every other field keeps the first non-null value met in the statsMap
                    // iteration order.
                    for (stats in report.statsMap.values) {
                        val members = stats.members
                        // Falls back to mediaType when kind is missing. Streams with neither are
                        // ignored by both when branches.
                        val kind = members["kind"] as? String ?: members["mediaType"] as? String
                        val codec = (members["codecId"] as? String)?.let { codecs[it] }
                        when (stats.type) {
                            "outbound-rtp" -> {
                                val bytesSent = (members["bytesSent"] as? Number)?.toLong()
                                when (kind) {
                                    "video" -> {
                                        // A stream without bytesSent adds nothing. If no video
                                        // stream has the field, the total stays null and the
                                        // bitrate comes out as 0.
                                        if (bytesSent != null) uplinkVideoBytes = (uplinkVideoBytes ?: 0L) + bytesSent
                                        // The elvis keeps an earlier stream's value, so a later
                                        // stream only fills fields that are still null.
                                        uplinkFps = uplinkFps ?: (members["framesPerSecond"] as? Number)?.toDouble()
                                        uplinkWidth = uplinkWidth ?: (members["frameWidth"] as? Number)?.toInt()
                                        uplinkHeight = uplinkHeight ?: (members["frameHeight"] as? Number)?.toInt()
                                        uplinkVideoCodec = uplinkVideoCodec ?: codec
                                        framesEncoded = framesEncoded ?: (members["framesEncoded"] as? Number)?.toLong()
                                        qualityLimitationReason =
                                            qualityLimitationReason ?: members["qualityLimitationReason"] as? String
                                    }
                                    "audio" -> {
                                        if (bytesSent != null) uplinkAudioBytes = (uplinkAudioBytes ?: 0L) + bytesSent
                                        uplinkAudioCodec = uplinkAudioCodec ?: codec
                                    }
                                }
                            }
                            "inbound-rtp" -> {
                                val bytesReceived = (members["bytesReceived"] as? Number)?.toLong()
                                when (kind) {
                                    "video" -> {
                                        if (bytesReceived != null) {
                                            downlinkVideoBytes = (downlinkVideoBytes ?: 0L) + bytesReceived
                                        }
                                        downlinkFps = downlinkFps ?: (members["framesPerSecond"] as? Number)?.toDouble()
                                        downlinkWidth = downlinkWidth ?: (members["frameWidth"] as? Number)?.toInt()
                                        downlinkHeight = downlinkHeight ?: (members["frameHeight"] as? Number)?.toInt()
                                        downlinkVideoCodec = downlinkVideoCodec ?: codec
                                        framesDecoded = framesDecoded ?: (members["framesDecoded"] as? Number)?.toLong()
                                        freezeCount = freezeCount ?: (members["freezeCount"] as? Number)?.toLong()
                                        // totalFreezesDuration is in seconds, and timesThousand
                                        // turns it into milliseconds. For example, 1.25 becomes
                                        // 1250.
                                        freezeDurationMs = freezeDurationMs
                                            ?: (members["totalFreezesDuration"] as? Number)?.let { timesThousand(it) }
                                    }
                                    "audio" -> {
                                        if (bytesReceived != null) {
                                            downlinkAudioBytes = (downlinkAudioBytes ?: 0L) + bytesReceived
                                        }
                                        downlinkAudioCodec = downlinkAudioCodec ?: codec
                                    }
                                }
                            }
                        }
                    }

                    // These helpers scan the same report again. The two compute calls need the
                    // previous round's maps, and their returned counters become next round's input
                    // at the bottom of the loop.
                    val decoder = getInboundVideoDecoder(report)
                    val inboundStats = computeInboundStats(report, previousInbound)
                    val outboundStats = computeOutboundStats(report, previousOutbound, previousRemoteInbound)
                    val iceStats = getIceStats(report)
                    logStats("ice", iceStats)

                    // Uplink loss comes from computeOutboundStats, based on the remote side's
                    // packetsLost, while downlink loss below comes from the local inbound
                    // counters.
                    val uplink = DirectionStats(
                        fps = uplinkFps,
                        width = uplinkWidth,
                        height = uplinkHeight,
                        videoBitrateKbps = computeBitrateKbps(
                            uplinkVideoBytes,
                            previousUplinkVideoBytes,
                            timestampNs,
                            previousTimestampNs
                        ),
                        audioBitrateKbps = computeBitrateKbps(
                            uplinkAudioBytes,
                            previousUplinkAudioBytes,
                            timestampNs,
                            previousTimestampNs
                        ),
                        videoCodec = uplinkVideoCodec,
                        audioCodec = uplinkAudioCodec,
                        packetLossRate = outboundStats.remoteLossPercent,
                        framesEncoded = framesEncoded,
                        qualityLimitationReason = qualityLimitationReason
                    )
                    // freezeCount and freezeDurationMs are cumulative, so they fill both the plain
                    // and the total fields. The two Delta fields hold the change since the
                    // previous report.
                    val downlink = DirectionStats(
                        fps = downlinkFps,
                        width = downlinkWidth,
                        height = downlinkHeight,
                        videoBitrateKbps = computeBitrateKbps(
                            downlinkVideoBytes,
                            previousDownlinkVideoBytes,
                            timestampNs,
                            previousTimestampNs
                        ),
                        audioBitrateKbps = computeBitrateKbps(
                            downlinkAudioBytes,
                            previousDownlinkAudioBytes,
                            timestampNs,
                            previousTimestampNs
                        ),
                        videoCodec = downlinkVideoCodec,
                        audioCodec = downlinkAudioCodec,
                        packetLossRate = inboundStats.lossPercent,
                        framesDecoded = framesDecoded,
                        freezeCount = freezeCount,
                        totalFreezesDurationMs = freezeDurationMs,
                        videoDecoder = decoder.implementation,
                        isHardwareDecode = decoder.isHardware,
                        freezeCountDelta = counterDelta(freezeCount, previousFreezeCount),
                        freezeDurationMsDelta = counterDelta(freezeDurationMs, previousFreezeDurationMs),
                        totalFreezeCount = freezeCount,
                        totalFreezeDurationMs = freezeDurationMs,
                        audioReceived = counterDelta(downlinkAudioBytes, previousDownlinkAudioBytes) ?: 0L,
                        videoReceived = counterDelta(downlinkVideoBytes, previousDownlinkVideoBytes) ?: 0L
                    )

                    val snapshot = RtcStatsSnapshot(
                        timestampNs = timestampNs,
                        uplink = uplink,
                        downlink = downlink,
                        rttMs = getCandidateRoundTripTime(report)
                            ?: outboundStats.rttMs
                            ?: getRoundTripTimeMs(report),
                        extras = iceStats
                    )
                    // Set before the listener runs, so a reader sees the new time even while
                    // onSnapshot is still working.
                    lastReportTimeMs = snapshot.timestampMs
                    listener.onSnapshot(snapshot)

                    // Updated only after the listener returns. A null total here makes the next
                    // bitrate 0 rather than measuring against an older value.
                    previousTimestampNs = timestampNs
                    previousUplinkVideoBytes = uplinkVideoBytes
                    previousUplinkAudioBytes = uplinkAudioBytes
                    previousDownlinkVideoBytes = downlinkVideoBytes
                    previousDownlinkAudioBytes = downlinkAudioBytes
                    previousFreezeCount = freezeCount
                    previousFreezeDurationMs = freezeDurationMs
                    previousInbound = inboundStats.counters
                    previousOutbound = outboundStats.outboundCounters
                    previousRemoteInbound = outboundStats.remoteInboundCounters
                }
                // Runs after every poll, including null reports, so polls are at least baseTimeMs
                // apart plus the time a poll takes.
                delay(baseTimeMs)
            }
        }
    }

    /**
     * Cancels the loop, which stops at its next delay or isActive check, and clears the job so
     * that start can launch a fresh one.
     */
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Multiplies by 1000 and rounds to the nearest Long. For example, microseconds 1,500,000
     * become 1,500,000,000 ns.
     */
    private fun timesThousand(value: Number): Long {
        return (value.toDouble() * 1000.0).roundToLong()
    }

    /** Returns the larger of [current] and [value], ignoring non-finite values. */
    fun maxDouble(current: Double?, value: Double): Double? {
        // For example, maxDouble(null, 5.0) gives 5.0, maxDouble(3.0, NaN) keeps 3.0, and
        // maxDouble(null, Infinity) gives null.
        if (!value.isFinite()) return current
        if (current == null) return value
        return maxOf(current, value)
    }

    /**
     * Returns 0 unless both byte totals and the previous timestamp exist. A drop in bytes counts
     * as 0 delta. For example, 250,000 bytes over 2,000,000,000 ns gives 250000 × 8 / 2 / 1000 =
     * 1000 kbps.
     */
    private fun computeBitrateKbps(
        currentBytes: Long?,
        previousBytes: Long?,
        timestampNs: Long,
        previousTimestampNs: Long?
    ): Int {
        if (currentBytes != null && previousBytes != null && previousTimestampNs != null) {
            val deltaBytes = (currentBytes - previousBytes).coerceAtLeast(0L)
            // The gap is clamped to at least 1 ns, so a repeated or earlier timestamp cannot
            // divide by zero or give a negative rate.
            val seconds = (timestampNs - previousTimestampNs).coerceAtLeast(1L) / 1E9
            if (seconds > 0.0) {
                return (deltaBytes * 8.0 / seconds / 1000).toInt()
            }
        }
        return 0
    }

    /**
     * Turns cumulative counters into a per-report change. Null current gives null, and a missing
     * previous value gives 0.
     */
    fun counterDelta(current: Long?, previous: Long?): Long? {
        if (current == null) return null
        if (previous == null) return 0L
        // When the counter went down, the current value is taken as the change since the reset.
        // For example, previous 10 and current 3 give 3.
        if (current >= previous) return current - previous
        // counter was reset
        return current.coerceAtLeast(0L)
    }

    /**
     * Keeps only codec stats whose formatted name is non-blank. The result is keyed by the codec
     * stats id that rtp streams reference through codecId.
     */
    private fun buildCodecMap(report: RTCStatsReport): Map<String, String> {
        val codecs = LinkedHashMap<String, String>()
        for ((id, stats) in report.statsMap) {
            if (stats.type != "codec") continue
            val members = stats.members
            val codec = formatCodec(members["mimeType"] as? String, members["implementation"] as? String)
            if (codec != null && codec.isNotBlank()) {
                codecs[id] = codec
            }
        }
        return codecs
    }

    /**
     * Takes the first non-blank decoderImplementation and the first non-null powerEfficientDecoder
     * among inbound video streams, each one separately, so the two may come from different
     * streams.
     */
    fun getInboundVideoDecoder(report: RTCStatsReport): RtcInboundDecoderInfo {
        var decoderImplementation: String? = null
        var powerEfficientDecoder: Boolean? = null
        for (stats in report.statsMap.values) {
            if (stats.type != "inbound-rtp") continue
            val members = stats.members
            val kind = members["kind"] as? String ?: members["mediaType"] as? String
            if (kind != "video") continue
            if (decoderImplementation == null) {
                decoderImplementation = (members["decoderImplementation"] as? String)?.takeIf { it.isNotBlank() }
            }
            if (powerEfficientDecoder == null) {
                powerEfficientDecoder = members["powerEfficientDecoder"] as? Boolean
            }
        }
        return RtcInboundDecoderInfo(decoderImplementation, powerEfficientDecoder)
    }

    /**
     * Sums per-stream changes in received, lost, NACK and retransmitted packets across inbound
     * audio and video streams since the previous report. The counters map it returns must be
     * passed back as previous on the next call.
     */
    fun computeInboundStats(
        report: RTCStatsReport,
        previous: Map<String, RtcInboundPacketCounters>
    ): RtcInboundNetwork {
        val counters = LinkedHashMap<String, RtcInboundPacketCounters>()
        var videoJitterMs: Double? = null
        var hasDelta = false
        var audioJitterMs: Double? = null
        var receivedDelta = 0L
        var lostDelta = 0L
        var nackDelta = 0L
        var retransmittedDelta = 0L
        for (stats in report.statsMap.values) {
            if (stats.type != "inbound-rtp") continue
            val members = stats.members
            val kind = members["kind"] as? String ?: members["mediaType"] as? String
            if (kind != "audio" && kind != "video") continue
            // Streams without both packetsReceived and packetsLost are left out of the returned
            // counters, so they have no history on the next round either.
            val packetsReceived = (members["packetsReceived"] as? Number)?.toLong() ?: continue
            val packetsLost = (members["packetsLost"] as? Number)?.toLong() ?: continue
            val nackCount = (members["nackCount"] as? Number)?.toLong()?.takeIf { it >= 0L }
            val retransmittedPacketsReceived =
                (members["retransmittedPacketsReceived"] as? Number)?.toLong()?.takeIf { it >= 0L }
            val current = RtcInboundPacketCounters(packetsReceived, packetsLost, nackCount, retransmittedPacketsReceived)
            counters[stats.id] = current
            val previousCounters = previous[stats.id]
            // A new stream, or one whose received count went down, is stored for next time but
            // adds no delta in this round.
            if (previousCounters == null || packetsReceived < previousCounters.packetsReceived) continue
            val received = packetsReceived - previousCounters.packetsReceived
            receivedDelta += received
            lostDelta += (packetsLost - previousCounters.packetsLost).coerceAtLeast(0L)
            val currentNack = current.nackCount
            val previousNack = previousCounters.nackCount
            if (currentNack != null && previousNack != null) {
                nackDelta += (currentNack - previousNack).coerceAtLeast(0L)
            }
            val currentRetransmitted = current.retransmittedPacketsReceived
            val previousRetransmitted = previousCounters.retransmittedPacketsReceived
            if (currentRetransmitted != null && previousRetransmitted != null) {
                retransmittedDelta += (currentRetransmitted - previousRetransmitted).coerceAtLeast(0L)
            }
            // Jitter is converted from seconds to milliseconds, and only counts for streams that
            // received packets in this interval. The highest value is kept per kind.
            if (received > 0L) {
                val jitterMs = (members["jitter"] as? Number)?.toDouble()
                    ?.takeIf { it.isFinite() && it >= 0.0 }
                    ?.times(1000.0)
                if (jitterMs != null) {
                    if (kind == "audio") {
                        audioJitterMs = maxDouble(audioJitterMs, jitterMs)
                    } else {
                        videoJitterMs = maxDouble(videoJitterMs, jitterMs)
                    }
                }
            }
            // Set even when zero packets arrived, so an idle but known stream can still yield loss
            // figures if packets were lost.
            hasDelta = true
        }
        // Loss is lost / (received + lost). For example, 95 received and 5 lost give 5.0%. It is
        // null when no stream had history or the total is zero.
        val total = receivedDelta + lostDelta
        val packetLossRatePct = if (hasDelta && total > 0L) lostDelta * 100.0 / total else null
        // Whichever of lost or NACKed packets is larger counts as the missing packets. For
        // example, lost 4 and nack 7 give 7, and 100 received makes expectedPackets 107.
        val lostOrNacked = maxOf(lostDelta, nackDelta)
        val expectedPackets = (receivedDelta + lostOrNacked).takeIf { hasDelta && it > 0L }
        // Missing packets not covered by retransmissions, floored at 0. With 7 missing and 3
        // retransmitted this gives 4.
        val unrecoveredPackets = if (expectedPackets != null) {
            (lostOrNacked - retransmittedDelta).coerceAtLeast(0L)
        } else {
            null
        }
        // The overall jitter is the larger of the audio and video maxima, or null if neither had a
        // usable value.
        val jitterMs = listOfNotNull(audioJitterMs, videoJitterMs).maxOrNull()
        val lostPackets = if (expectedPackets == null) null else lostOrNacked
        return RtcInboundNetwork(
            packetLossRatePct,
            jitterMs,
            audioJitterMs,
            videoJitterMs,
            lostPackets,
            unrecoveredPackets,
            expectedPackets,
            receivedDelta > 0L,
            counters
        )
    }

    /**
     * Mirrors getInboundVideoDecoder for outbound video streams. The first non-blank
     * encoderImplementation and first non-null powerEfficientEncoder are chosen separately.
     */
    fun getOutboundVideoEncoder(report: RTCStatsReport): RtcOutboundEncoderInfo {
        var encoderImplementation: String? = null
        var powerEfficientEncoder: Boolean? = null
        for (stats in report.statsMap.values) {
            if (stats.type != "outbound-rtp") continue
            val members = stats.members
            val kind = members["kind"] as? String ?: members["mediaType"] as? String
            if (kind != "video") continue
            if (encoderImplementation == null) {
                encoderImplementation = (members["encoderImplementation"] as? String)?.takeIf { it.isNotBlank() }
            }
            if (powerEfficientEncoder == null) {
                powerEfficientEncoder = members["powerEfficientEncoder"] as? Boolean
            }
        }
        return RtcOutboundEncoderInfo(encoderImplementation, powerEfficientEncoder)
    }

    /**
     * Highest RTT in milliseconds across remote-outbound-rtp stats. This is the last fallback for
     * the snapshot's rttMs.
     */
    fun getRoundTripTimeMs(report: RTCStatsReport): Double? {
        var rttMs: Double? = null
        for (stats in report.statsMap.values) {
            if (stats.type != "remote-outbound-rtp") continue
            val members = stats.members
            val rttSeconds = (members["roundTripTime"] as? Number)?.toDouble()
            // The average is only computed when roundTripTime is missing. For example,
            // totalRoundTripTime 0.9 over 3 measurements gives 0.3 s, or 300 ms.
            val averageSeconds = if (rttSeconds == null) {
                val totalSeconds = (members["totalRoundTripTime"] as? Number)?.toDouble()
                val measurements = (members["roundTripTimeMeasurements"] as? Number)?.toLong()
                if (totalSeconds != null && measurements != null && measurements > 0L) {
                    totalSeconds / measurements
                } else {
                    null
                }
            } else {
                null
            }
            val valueMs = (rttSeconds ?: averageSeconds)
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.times(1000.0)
            if (valueMs != null) {
                rttMs = maxDouble(rttMs, valueMs)
            }
        }
        return rttMs
    }

    /**
     * RTT in milliseconds from the active ICE candidate pairs. The highest value wins when several
     * pairs qualify.
     */
    fun getCandidateRoundTripTime(report: RTCStatsReport): Double? {
        val selectedPairIds = report.statsMap.values.asSequence()
            .filter { it.type == "transport" }
            .mapNotNull { it.members["selectedCandidatePairId"] as? String }
            .filter { it.isNotBlank() }
            .toSet()
        val candidatePairs = report.statsMap.values.filter { it.type == "candidate-pair" }
        // When a transport names selected pairs, only those pairs are used, with no fallback even
        // if none of them is found among the candidate pairs.
        val pairs = if (selectedPairIds.isNotEmpty()) {
            candidatePairs.filter { it.id in selectedPairIds }
        } else {
            // Without a transport selection, pairs in the succeeded state that are flagged
            // selected or nominated are used. The state check ignores case.
            val nominatedPairs = candidatePairs.filter {
                val members = it.members
                (members["state"] as? String)?.equals("succeeded", ignoreCase = true) == true &&
                    (members["selected"] as? Boolean == true || members["nominated"] as? Boolean == true)
            }
            if (nominatedPairs.isNotEmpty()) {
                nominatedPairs
            } else {
                // fall back to the only succeeded pair, if there is exactly one
                candidatePairs
                    .filter { (it.members["state"] as? String)?.equals("succeeded", ignoreCase = true) == true }
                    .takeIf { it.size == 1 }
                    ?: emptyList()
            }
        }
        var rttMs: Double? = null
        for (pair in pairs) {
            val members = pair.members
            // Uses currentRoundTripTime, or else totalRoundTripTime / responsesReceived. For
            // example, 0.6 s over 4 responses gives 150 ms. Negative or non-finite values are
            // dropped.
            val rttSeconds = (members["currentRoundTripTime"] as? Number)?.toDouble()
            val averageSeconds = if (rttSeconds == null) {
                val totalSeconds = (members["totalRoundTripTime"] as? Number)?.toDouble()
                val responses = (members["responsesReceived"] as? Number)?.toLong()
                if (totalSeconds != null && responses != null && responses > 0L) {
                    totalSeconds / responses
                } else {
                    null
                }
            } else {
                null
            }
            val valueMs = (rttSeconds ?: averageSeconds)
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.times(1000.0)
            if (valueMs != null) {
                rttMs = maxDouble(rttMs, valueMs)
            }
        }
        return rttMs
    }

    /**
     * Finds the remote ICE candidate of the active pair and returns its address, port and
     * lowercased protocol. It returns null when there is no such candidate or no address.
     */
    fun getSelectedRemoteCandidate(report: RTCStatsReport): RtcMediaEndpoint? {
        val selectedPairIds = report.statsMap.values.asSequence()
            .filter { it.type == "transport" }
            .mapNotNull { it.members["selectedCandidatePairId"] as? String }
            .filter { it.isNotBlank() }
            .toSet()
        // The same selection as getCandidateRoundTripTime, written as one filter. A missing state
        // reads as an empty string and so never counts as succeeded.
        var pairs: List<RTCStats> = report.statsMap.values.filter { stats ->
            if (stats.type != "candidate-pair") {
                false
            } else if (selectedPairIds.isNotEmpty()) {
                stats.id in selectedPairIds
            } else {
                val state = stats.members["state"] as? String ?: ""
                state.equals("succeeded", ignoreCase = true) &&
                    (stats.members["selected"] as? Boolean == true || stats.members["nominated"] as? Boolean == true)
            }
        }
        // Unlike getCandidateRoundTripTime, this fallback also runs when a transport named pairs
        // that were not found, since only an empty result is checked.
        if (pairs.isEmpty()) {
            // fall back to the only succeeded pair, if there is exactly one
            val succeededPairs = report.statsMap.values.filter { stats ->
                stats.type == "candidate-pair" &&
                    (stats.members["state"] as? String ?: "").equals("succeeded", ignoreCase = true)
            }
            pairs = succeededPairs.takeIf { it.size == 1 } ?: emptyList()
        }
        // With no pair ids, including when no pair was chosen, the filter below admits every
        // remote-candidate in the report.
        val remoteCandidateIds = pairs.mapNotNull { it.members["remoteCandidateId"] as? String }.toSet()
        val remoteCandidates = report.statsMap.values.filter {
            it.type == "remote-candidate" && (remoteCandidateIds.isEmpty() || it.id in remoteCandidateIds)
        }
        // When several candidates match, the first in statsMap iteration order is used.
        val candidate = remoteCandidates.singleOrNull() ?: remoteCandidates.firstOrNull() ?: return null
        val members = candidate.members
        // Reads address first and then ip. An address that is blank after trimming makes the whole
        // result null.
        val address = ((members["address"] ?: members["ip"]) as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // A port outside 1 to 65535, or one that is missing, becomes null, while the endpoint is
        // still returned.
        val port = (members["port"] as? Number)?.toInt()?.takeIf { it in 1..65535 }
        val protocol = (members["protocol"] as? String)?.trim()?.lowercase(Locale.US)
        return RtcMediaEndpoint(address, port, protocol)
    }

    /**
     * Builds the ICE summary that becomes the snapshot's extras and is logged each round. It holds
     * transport readiness, responsesReceived per candidate pair id, and the selected pair ids.
     */
    fun getIceStats(report: RTCStatsReport): Map<String, Any> {
        val selectedPairIds = LinkedHashSet<String>()
        val pairResponses = LinkedHashMap<String, Long>()
        var hasTransport = false
        var transportReady = true
        for (stats in report.statsMap.values) {
            val type = stats.type
            if (type == "transport") {
                val iceState = stats.members["iceState"] as? String
                // A missing iceState counts as connected, while the DTLS check below needs a
                // dtlsState equal to connected ignoring case. A missing one marks the transport
                // not ready.
                val iceConnected = iceState == null ||
                    iceState.equals("connected", ignoreCase = true) ||
                    iceState.equals("completed", ignoreCase = true)
                // One transport that is not ready makes transportReady false for the whole report.
                val dtlsConnected = (stats.members["dtlsState"] as? String).equals("connected", ignoreCase = true)
                if (!iceConnected || !dtlsConnected) {
                    transportReady = false
                }
                val selectedPairId = (stats.members["selectedCandidatePairId"] as? String)?.takeIf { it.isNotBlank() }
                if (selectedPairId != null) {
                    selectedPairIds.add(selectedPairId)
                }
                hasTransport = true
                continue
            }
            if (type == "candidate-pair") {
                val responses = stats.members["responsesReceived"] as? Number
                if (responses != null) {
                    pairResponses[stats.id] = responses.toLong()
                }
            }
        }
        // The transportReady key is only present when the report has at least one transport. The
        // other two keys are always present, possibly empty.
        return buildMap {
            if (hasTransport) {
                put("transportReady", transportReady)
            }
            put("icePairResponses", pairResponses)
            put("iceSelectedPairIds", selectedPairIds)
        }
    }

    /**
     * Derives uplink RTT, loss and retransmit rate from outbound-rtp and remote-inbound-rtp stats,
     * compared with the previous round's maps that this method returned last time.
     */
    fun computeOutboundStats(
        report: RTCStatsReport,
        previousOutbound: Map<String, RtcOutboundPacketCounters>,
        previousRemoteInbound: Map<String, RtcRemoteInboundPacketCounters>
    ): RtcUplinkNetworkStats {
        val outboundCounters = LinkedHashMap<String, RtcOutboundPacketCounters>()
        val outboundIdsByRemoteId = LinkedHashMap<String, String>()
        // The first pass records counters for active outbound audio and video streams. It also
        // records which outbound stream each remoteId points to, for remote-inbound stats that
        // lack a localId.
        for (stats in report.statsMap.values) {
            if (stats.type != "outbound-rtp") continue
            val members = stats.members
            val kind = members["kind"] as? String ?: members["mediaType"] as? String
            if (kind != "audio" && kind != "video") continue
            // Only an explicit active=false excludes a stream. A missing active flag keeps it.
            if (members["active"] as? Boolean == false) continue
            val packetsSent = (members["packetsSent"] as? Number)?.toLong() ?: continue
            if (packetsSent < 0L) continue
            val retransmittedPacketsSent =
                (members["retransmittedPacketsSent"] as? Number)?.toLong()?.takeIf { it >= 0L }
            outboundCounters[stats.id] = RtcOutboundPacketCounters(packetsSent, retransmittedPacketsSent)
            val remoteId = (members["remoteId"] as? String)?.takeIf { it.isNotBlank() }
            if (remoteId != null) {
                outboundIdsByRemoteId[remoteId] = stats.id
            }
        }

        val remoteInboundCounters = LinkedHashMap<String, RtcRemoteInboundPacketCounters>()
        var rttMs: Double? = null
        // The RTT maximum covers every remote-inbound-rtp entry, including those that cannot be
        // linked to an outbound stream further down.
        for (stats in report.statsMap.values) {
            if (stats.type != "remote-inbound-rtp") continue
            val members = stats.members
            val rttSeconds = (members["roundTripTime"] as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 }
            if (rttSeconds != null) {
                rttMs = maxDouble(rttMs, rttSeconds * 1000.0)
            }
            val localId = (members["localId"] as? String)?.takeIf { it.isNotBlank() }
            // A localId that names no outbound stream recorded above makes the entry skipped, with
            // no fallback to the other matching rules.
            val outboundId = if (localId != null) {
                localId.takeIf { outboundCounters.containsKey(it) } ?: continue
            } else {
                // Without localId, the entry is matched via the outbound stream's remoteId, or
                // else to the only outbound stream if there is exactly one. Otherwise it is
                // skipped.
                outboundIdsByRemoteId[stats.id] ?: outboundCounters.keys.singleOrNull() ?: continue
            }
            val packetsLost = (members["packetsLost"] as? Number)?.toLong() ?: continue
            val rttMeasurements = (members["roundTripTimeMeasurements"] as? Number)?.toLong()?.takeIf { it >= 0L }
            val totalRttSeconds = (members["totalRoundTripTime"] as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 }
            remoteInboundCounters[stats.id] =
                RtcRemoteInboundPacketCounters(outboundId, packetsLost, rttMeasurements, totalRttSeconds)
        }

        // Each outbound stream is counted once, through the first remote-inbound entry linked to
        // it in iteration order.
        val seenOutboundIds = HashSet<String>()
        var sentDelta = 0L
        var lostDelta = 0L
        var hasLossDelta = false
        var rttUpdated = false
        for ((id, current) in remoteInboundCounters) {
            // The outbound id is claimed before the history checks. A first entry with no usable
            // history therefore still blocks later entries for the same stream in this round.
            if (!seenOutboundIds.add(current.outboundId)) continue
            val previousRemote = previousRemoteInbound[id]
                ?.takeIf { it.outboundId == current.outboundId }
                ?: continue
            val outbound = outboundCounters[current.outboundId] ?: continue
            val previousOut = previousOutbound[current.outboundId]
            // Needs history for both sides. A drop in packetsSent is taken as a reset and skipped
            // for this round.
            if (previousOut == null || outbound.packetsSent < previousOut.packetsSent) continue
            // Once any counted entry reports true, rttUpdated stays true for the rest of the loop.
            rttUpdated = rttUpdated || current.isDifferentFrom(previousRemote)
            val sent = outbound.packetsSent - previousOut.packetsSent
            if (sent > 0L) {
                sentDelta += sent
                lostDelta += (current.packetsLost - previousRemote.packetsLost).coerceAtLeast(0L)
                hasLossDelta = true
            }
        }
        // Loss is lost / (sent + lost). For example, 190 sent and 10 lost give 5.0%.
        val total = sentDelta + lostDelta
        val packetLossRatePct = if (hasLossDelta && total > 0L) lostDelta * 100.0 / total else null

        var hasRetransmitDelta = false
        var retransmitCounterReset = false
        var packetsSentDelta = 0L
        var retransmittedDelta = 0L
        // Retransmit deltas count only streams that sent packets in this interval and have both
        // retransmit counters.
        for ((id, current) in outboundCounters) {
            val previous = previousOutbound[id]
            if (previous == null || current.packetsSent < previous.packetsSent) continue
            val sent = current.packetsSent - previous.packetsSent
            if (sent > 0L) {
                packetsSentDelta += sent
                val currentRetransmitted = current.retransmittedPacketsSent
                val previousRetransmitted = previous.retransmittedPacketsSent
                if (currentRetransmitted != null && previousRetransmitted != null) {
                    // A drop in any stream's retransmit counter voids the retransmit rate for the
                    // whole report through retransmitValid.
                    if (currentRetransmitted < previousRetransmitted) {
                        retransmitCounterReset = true
                        continue
                    }
                    retransmittedDelta += currentRetransmitted - previousRetransmitted
                    hasRetransmitDelta = true
                }
            }
        }
        // For example, 200 packets sent and 10 retransmitted give 5.0%, clamped to 0 to 100.
        val retransmitValid = hasRetransmitDelta && !retransmitCounterReset && packetsSentDelta > 0L
        val retransmitRatePct = if (retransmitValid) {
            (retransmittedDelta * 100.0 / packetsSentDelta).coerceIn(0.0, 100.0)
        } else {
            null
        }
        // Counts original plus retransmitted packets, so the example above gives 210.
        val packetsWithRetransmits = if (retransmitValid) packetsSentDelta + retransmittedDelta else null
        val retransmittedPackets = if (packetsWithRetransmits != null) retransmittedDelta else null
        return RtcUplinkNetworkStats(
            rttMs,
            packetLossRatePct,
            retransmitRatePct,
            retransmittedPackets,
            packetsWithRetransmits,
            remoteInboundCounters.isNotEmpty(),
            rttUpdated,
            outboundCounters,
            remoteInboundCounters
        )
    }

    /**
     * Turns a codec mimeType into a short name. Video becomes upper case, so video/h264 gives
     * H264, and audio becomes lower case, so audio/OPUS gives opus. A blank or missing mimeType
     * returns the implementation instead.
     */
    fun formatCodec(mimeType: String?, implementation: String?): String? {
        if (mimeType == null || mimeType.isBlank()) return implementation
        val lowerMimeType = mimeType.lowercase(Locale.US)
        val kind = when {
            lowerMimeType.startsWith("video/") -> "video"
            lowerMimeType.startsWith("audio/") -> "audio"
            else -> null
        }
        // Without a slash, the whole mimeType is kept. Other top-level types keep the part after
        // the last slash in its original case.
        val name = mimeType.substringAfterLast('/', mimeType)
        if (kind == "video") {
            return name.uppercase(Locale.US)
        }
        if (kind == "audio") {
            return name.lowercase(Locale.US)
        }
        return name
    }

    fun getReportId(): String? = reportId

    /**
     * Null until the first snapshot has been delivered.
     */
    val lastReportTime: Long?
        get() = lastReportTimeMs

    private fun logStats(label: String, values: Map<String, Any?>) {
        // Logs only when the logger's minimum level is zero or lower. Otherwise the map is never
        // turned into a string.
        if (Logger.getMinLevel() <= 0) {
            Logger.info(TAG, "$label: $values")
        }
    }

    companion object {
        private const val TAG = "RtcStatsCollector"
    }
}
