/*
 * Polls an ijkplayer instance on a background coroutine and turns its counters into periodic
 * RTC-style stats snapshots and optional VOD samples for RTMP playback. start first stops any
 * earlier run and records the current generation number. It then launches a loop that waits each
 * round, reads raw native values through readWithPlayerAccess and derives bitrates from
 * byte-counter deltas against per-player baselines. Results are delivered on the main thread. stop
 * bumps the generation, so any read, build or delivery still in flight from an older run sees the
 * mismatch and drops its result. The helper methods below hold the bitrate arithmetic and
 * media-presence checks the loop relies on.
 */
package app.rtc.stats

import app.stream.Logger
import app.stream.ProcessStatsSampler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The scope owns the polling coroutine, so cancelling that scope also ends collection even without
 * stop.
 */
internal class RtmpStatsCollector(
    private val scope: CoroutineScope,
    private val sessionId: Long,
) {
    /**
     * Handle of the current polling coroutine, or null when idle. It is replaced on every start
     * and cleared by stop.
     */
    private var job: Job? = null
    /**
     * Run counter. Each coroutine captures its value at launch and compares it before reading,
     * after fetching the player and before each listener call. Any mismatch means stop or a newer
     * start happened and the work is discarded.
     */
    private val generation = AtomicLong(0)
    @Volatile
    private var accessGuard: AccessGuard = AccessGuard()

    /**
     * Swapping the guard is only allowed while no collection job is active. Otherwise it throws
     * IllegalStateException from error.
     */
    fun setAccessGuard(guard: AccessGuard) {
        if (job?.isActive == true) {
            error("player access guard must be set before start")
        }
        accessGuard = guard
    }

    /**
     * Both providers are called again on every round, so a player or endpoint that changes between
     * rounds is picked up without a restart. Either listener may be null.
     */
    fun start(
        player: () -> IjkMediaPlayer?,
        onRtc: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?,
        onVod: ((RtmpVodStatsSample) -> Unit)?,
        endpoint: () -> RtmpMediaEndpoint?,
    ) {
        // stop runs before the generation is read, so the new run captures the already-incremented
        // value and the previous coroutine is invalidated.
        stop()
        val gen = generation.get()
        job = scope.launch(Dispatchers.Default) {
            // These locals are the per-run state shared by the read and build lambdas. They hold
            // the reflected methods, byte baselines with their timestamp, and stream metadata
            // cached once per player.
            var lastPlayer: IjkMediaPlayer? = null
            var videoBytesMethod: Method? = null
            var audioBytesMethod: Method? = null
            var lastTotalBytes: Long? = null
            var lastVideoBytes: Long? = null
            var lastAudioBytes: Long? = null
            var lastSampleNs: Long? = null
            var metaLoaded = false
            var audioBitrate: Long? = null
            var videoCodec: String? = null
            var audioCodec: String? = null
            var audioSampleRate: Int? = null
            var audioChannelLayout: Long? = null
            while (isActive) {
                delay(sessionId)
                // A null result from readWithPlayerAccess skips the round through the continue
                // below, so nothing is delivered for that tick.
                val collected = readWithPlayerAccess(
                    accessGuard,
                    { gen == generation.get() },
                    read@{
                        // Generation is checked both before and after calling player(), so a stop
                        // that lands while the provider runs still aborts the read.
                        if (gen != generation.get()) return@read null
                        val ijk = player()
                        if (ijk == null || gen != generation.get()) return@read null
                        val nowNs = System.nanoTime()
                        // A new player instance resets the byte baselines and cached stream metadata
                        if (ijk !== lastPlayer) {
                            lastPlayer = ijk
                            // These methods are looked up by name through reflection. A player
                            // class without them yields null, and every later split-counter read
                            // returns null.
                            videoBytesMethod = findMethod(ijk, "getVideoTrafficStatisticByteCount")
                            audioBytesMethod = findMethod(ijk, "getAudioTrafficStatisticByteCount")
                            // Baselines are taken at the moment a new player is seen, so the first
                            // delta measures traffic of this player only and not the previous
                            // one's totals.
                            lastTotalBytes = try { ijk.trafficStatisticByteCount } catch (e: Exception) { null }
                            lastVideoBytes = invokeLongGetter(ijk, videoBytesMethod)
                            lastAudioBytes = invokeLongGetter(ijk, audioBytesMethod)
                            lastSampleNs = nowNs
                            metaLoaded = false
                            audioBitrate = null
                            videoCodec = null
                            audioCodec = null
                            audioSampleRate = null
                            audioChannelLayout = null
                        }
                        val renderFps = (try { ijk.videoOutputFramesPerSecond } catch (e: Exception) { null })?.toDouble()
                        val decodeFps = (try { ijk.videoDecodeFramesPerSecond } catch (e: Exception) { null })?.toDouble()
                        val width = try { ijk.videoWidth } catch (e: Exception) { null }
                        val height = try { ijk.videoHeight } catch (e: Exception) { null }
                        val totalBytes = try { ijk.trafficStatisticByteCount } catch (e: Exception) { null }
                        val videoBytes = invokeLongGetter(ijk, videoBytesMethod)
                        val audioBytes = invokeLongGetter(ijk, audioBytesMethod)
                        val tcpSpeed = try { ijk.tcpSpeed } catch (e: Exception) { null }
                        val cachedDuration = try { ijk.videoCachedDuration } catch (e: Exception) { null }
                        // A failed buffering read counts as not buffering, so the loading flag is
                        // never null downstream.
                        val buffering = (try { ijk.isBuffering } catch (e: Exception) { null }) ?: false
                        // Snapshot layout: [0] underrun ms, [2] playout level sum, [3] playout duration ms
                        val qoe = runCatching { ijk.audioQoeSnapshot }.getOrNull()?.takeIf { it.size >= 4 }
                        val underrun = qoe?.get(0)
                        val levelSum = qoe?.get(2)
                        val playoutDuration = qoe?.get(3)
                        // Metadata is read only once per player. metaLoaded becomes true even if
                        // the read throws or mediaInfo is null, so missing metadata stays null
                        // until a different player instance appears.
                        if (!metaLoaded) {
                            try {
                                val meta = ijk.mediaInfo?.mMeta
                                val audioStream = meta?.mAudioStream
                                // Zero or negative bitrate, sample rate and channel layout values
                                // become null, so later checks treat them as unknown.
                                audioBitrate = audioStream?.mBitrate?.takeIf { it > 0L }
                                videoCodec = meta?.mVideoStream?.mCodecName
                                audioCodec = audioStream?.mCodecName
                                audioSampleRate = audioStream?.mSampleRate?.takeIf { it > 0 }
                                audioChannelLayout = audioStream?.mChannelLayout?.takeIf { it > 0L }
                            } catch (e: Exception) {
                            }
                            metaLoaded = true
                        }
                        // System.identityHashCode serves as the player token so consumers can tell
                        // player instances apart within this process. It is not guaranteed unique.
                        RtmpNativeStats(
                            nowNs,
                            System.identityHashCode(ijk).toLong(),
                            renderFps,
                            decodeFps,
                            width,
                            height,
                            totalBytes,
                            videoBytes,
                            audioBytes,
                            tcpSpeed,
                            cachedDuration,
                            buffering,
                            underrun,
                            levelSum,
                            playoutDuration,
                        )
                    },
                    build@{ native: RtmpNativeStats ->
                        val nowNs = native.timestampNs
                        // From here on, the build lambda works only on the snapshot values plus
                        // the cached metadata and baselines.
                        val playerId = native.playerToken.toLong()
                        val renderFps = native.renderFps
                        val decodeFps = native.decodeFps
                        val width = native.width
                        val height = native.height
                        val totalBytes = native.trafficBytes
                        val videoBytes = native.videoTrafficBytes
                        val audioBytes = native.audioTrafficBytes
                        val tcpSpeed = native.tcpSpeedBytesPerSecond
                        val cachedDuration = native.videoCachedDurationMs
                        val buffering = native.loading
                        // Counters that went backwards only re-baseline, no sample is emitted
                        if (isLessThan(totalBytes, lastTotalBytes) ||
                            isLessThan(videoBytes, lastVideoBytes) ||
                            isLessThan(audioBytes, lastAudioBytes)
                        ) {
                            lastTotalBytes = totalBytes
                            lastVideoBytes = videoBytes
                            lastAudioBytes = audioBytes
                            lastSampleNs = nowNs
                            return@build null
                        }
                        // The total uses estimateBitrateKbps, which can fall back to the TCP
                        // speed. The per-track rates come straight from computeBitrate and are 0
                        // when a counter or baseline is missing.
                        val totalKbps = estimateBitrateKbps(totalBytes, lastTotalBytes, tcpSpeed, nowNs, lastSampleNs)
                        val videoKbps = computeBitrate(videoBytes, lastVideoBytes, nowNs, lastSampleNs)
                        val audioKbps = computeBitrate(audioBytes, lastAudioBytes, nowNs, lastSampleNs)
                        val hasSplitCounters = hasAnyTraffic(videoBytes, lastVideoBytes, audioBytes, lastAudioBytes)
                        // A counter that could not be read keeps its previous baseline instead of
                        // becoming null, while the timestamp always advances.
                        lastTotalBytes = totalBytes ?: lastTotalBytes
                        lastVideoBytes = videoBytes ?: lastVideoBytes
                        lastAudioBytes = audioBytes ?: lastAudioBytes
                        lastSampleNs = nowNs
                        val hasVideo = hasVideoInfo(videoCodec, width, height)
                        val hasAudio = hasMediaSignal(audioCodec, audioBitrate)
                        val video = createVideoFields(hasVideo, renderFps, width, height)
                        // When per-track counters show traffic, their own rates are used.
                        // Otherwise the total rate is split between video and audio by
                        // resolveBitrate.
                        val bitrates = if (hasSplitCounters) {
                            Pair(videoKbps, audioKbps)
                        } else {
                            resolveBitrate(totalKbps, audioBitrate, audioCodec, audioSampleRate, audioChannelLayout, hasVideo, hasAudio)
                        }
                        val videoBitrateKbps = bitrates.first
                        val audioBitrateKbps = bitrates.second
                        // Playback only receives, so the outbound direction carries no values and
                        // zero bitrates.
                        val outbound = RtcStatsCollector.DirectionStats(null, null, null, 0, 0, null, null)
                        val inbound = RtcStatsCollector.DirectionStats(
                            video.fps,
                            video.width,
                            video.height,
                            videoBitrateKbps,
                            audioBitrateKbps,
                            videoCodec,
                            audioCodec,
                        )
                        // Wall-clock time is recorded next to the monotonic nowNs, which is only
                        // meaningful for measuring intervals.
                        val wallMs = System.currentTimeMillis()
                        val extras = LinkedHashMap<String, Any>()
                        if (renderFps != null) {
                            extras["renderFps"] = renderFps
                        }
                        if (decodeFps != null) {
                            extras["decodeFps"] = decodeFps
                        }
                        // tcpSpeed is in bytes per second. Converting to kbps multiplies by 8 and
                        // divides by 1000, so 250000 B/s becomes 2000. Negative readings are left
                        // out.
                        tcpSpeed?.takeIf { it >= 0L }?.let { extras["tcpSpeedKbps"] = (it * 8.0 / 1000.0).toInt() }
                        native.audioUnderrunMs?.takeIf { it >= 0L }?.let { extras["qoeAudioUnderrunMs"] = it }
                        native.audioPlayoutLevelSum?.takeIf { it >= 0L }?.let { extras["qoeAudioPlayoutLevelSum"] = it }
                        native.audioPlayoutDurationMs?.takeIf { it >= 0L }?.let { extras["qoeAudioPlayoutDurationMs"] = it }
                        val endpointInfo = endpoint()
                        // Endpoint extras appear only when the provider returns an endpoint. The
                        // transport is always labelled tcp in that case.
                        if (endpointInfo != null) {
                            endpointInfo.routeNodeHost?.let { extras["routeNodeHost"] = it }
                            endpointInfo.remoteIp?.let { extras["mediaRemoteIp"] = it }
                            endpointInfo.remotePort?.let { extras["mediaRemotePort"] = it }
                            extras["mediaTransport"] = "tcp"
                            extras["endpointSource"] = "IJK_TCP"
                        }
                        val rtcStats = RtcStatsCollector.RtcStatsSnapshot(nowNs, outbound, inbound, null, extras, wallMs, buffering)
                        // The VOD sample is built only when a VOD listener exists. Missing width,
                        // height or cached duration become 0, and negative byte and duration
                        // values are clamped to 0.
                        val vodSample = if (onVod != null) {
                            RtmpVodStatsSample(
                                System.currentTimeMillis(),
                                playerId,
                                video.fps,
                                video.width ?: 0,
                                video.height ?: 0,
                                videoBytes?.coerceAtLeast(0L),
                                audioBytes?.coerceAtLeast(0L),
                                videoCodec,
                                audioCodec,
                                buffering,
                                cachedDuration?.coerceAtLeast(0L) ?: 0L,
                                null,
                                null,
                                IjkQoeReadings(
                                    decodeFps,
                                    tcpSpeed?.takeIf { it >= 0L }?.let { (it * 8.0 / 1000.0).toInt() },
                                    native.audioUnderrunMs?.takeIf { it >= 0L },
                                    native.audioPlayoutLevelSum?.takeIf { it >= 0L },
                                    native.audioPlayoutDurationMs?.takeIf { it >= 0L },
                                ),
                            )
                        } else null
                        CollectedStats(rtcStats, vodSample)
                    },
                ) ?: continue
                try {
                    // Process CPU and memory figures from ProcessStatsSampler are added to the VOD
                    // sample here, off the main thread, before the switch to Main.
                    val vod = collected.vod?.let { sample ->
                        val usage = ProcessStatsSampler.captureSnapshot(true)
                        sample.copy(appCpuPct = usage.cpu?.processPercent, memoryMb = usage.memoryMb)
                    }
                    // Main.immediate skips a re-dispatch when already on the main thread. The
                    // generation is checked again here because stop may have run while the
                    // coroutine was switching threads.
                    withContext(Dispatchers.Main.immediate) {
                        if (gen == generation.get()) {
                            // Each listener has its own try, so an exception from the RTC listener
                            // still lets the VOD listener run.
                            try {
                                onRtc?.invoke(collected.rtc)
                            } catch (t: Exception) {
                                Logger.warn(TAG, "legacy stats listener error: ${t.message}")
                            }
                            try {
                                if (gen == generation.get() && vod != null) {
                                    onVod?.invoke(vod)
                                }
                            } catch (t: Exception) {
                                Logger.warn(TAG, "VOD stats listener error: ${t.message}")
                            }
                        }
                    }
                } catch (t: CancellationException) {
                    throw t
                } catch (t: Exception) {
                    Logger.warn(TAG, "stats listener error: ${t.message}")
                }
            }
        }
    }

    /**
     * Incrementing first makes every in-flight check fail even if the coroutine is between
     * suspension points when cancel is requested.
     */
    fun stop() {
        generation.incrementAndGet()
        job?.cancel()
        job = null
    }

    /**
     * Returns the byte-delta rate when it is positive and otherwise converts currentValue, read as
     * bytes per second, to kbps. For example 0 computed with currentValue 125000 gives 1000. A
     * negative currentValue gives 0, and no value at all gives 0.
     */
    fun estimateBitrateKbps(currentBytes: Long?, previousBytes: Long?, currentValue: Long?, nowNs: Long, lastNs: Long?): Int {
        val computed = computeBitrate(currentBytes, previousBytes, nowNs, lastNs)
        if (computed > 0) {
            return computed
        }
        // Fall back to the reported speed in bytes per second
        if (currentValue != null) {
            return (currentValue.coerceAtLeast(0L) * 8.0 / 1000.0).toInt()
        }
        return 0
    }

    /**
     * Returns 0 when any input is null. A falling counter is clamped to a zero delta, and the
     * interval is at least 1 ns. Example: 250000 new bytes over 2000000000 ns is 250000 × 8 / 2 /
     * 1000 = 1000 kbps.
     */
    fun computeBitrate(currentBytes: Long?, previousBytes: Long?, nowNs: Long, lastNs: Long?): Int {
        if (currentBytes != null && previousBytes != null && lastNs != null) {
            val deltaBytes = (currentBytes - previousBytes).coerceAtLeast(0L)
            val seconds = (nowNs - lastNs).coerceAtLeast(1L) / 1E9
            if (seconds > 0.0) {
                return (deltaBytes * 8.0 / seconds / 1000).toInt()
            }
        }
        return 0
    }
    /**
     * Counts set bits of a channel-layout mask, so 0x3 gives 2 and null gives 0.
     */
    fun countChannels(value: Long?): Int { return if (value != null) java.lang.Long.bitCount(value) else 0 }
    /**
     * Null on either side yields false, so a missing counter never triggers the re-baseline path
     * in the loop.
     */
    fun isLessThan(a: Long?, b: Long?): Boolean { return a != null && b != null && a < b }
    /**
     * Maps codec names case-insensitively to a fixed kbps guess. A blank or null codec gives 0,
     * aac, mp3 and mp2 give 64 or 128, G.711 variants give 64, and anything else gives 0.
     */
    fun estimateAudioBitrate(codecName: String?, channelCount: Int?, sampleRate: Long?): Int {
        val codec = codecName?.lowercase(Locale.US) ?: ""
        if (codec.isBlank()) {
            return 0
        }
        val channels = countChannels(sampleRate).takeIf { it > 0 } ?: 2
        // Multichannel audio only gets the low estimate at rates up to 16 kHz
        val lowRate = channels <= 1 || (channelCount ?: 0) in 1..16000
        if ("aac" in codec) {
            return if (lowRate) 64 else 128
        }
        if ("mp3" in codec || "mp2" in codec) {
            return if (lowRate) 64 else 128
        }
        if ("g711" in codec || "pcm_alaw" in codec || "pcm_mulaw" in codec) {
            return 64
        }
        return 0
    }
    /**
     * Looks up a public no-argument method on the runtime class and turns any lookup failure into
     * null.
     */
    fun findMethod(target: Any, name: String): java.lang.reflect.Method? { return try { target.javaClass.getMethod(name) } catch (e: Exception) { null } }
    /**
     * A non-blank codec name alone counts as a signal, as does any positive value in bytes.
     */
    fun hasMediaSignal(codecName: String?, bytes: Long?): Boolean { return !codecName.isNullOrBlank() || (bytes ?: 0L) > 0L }
    /**
     * Returns false when both the first and third arguments are null. Otherwise it is true as soon
     * as any of the four values is positive.
     */
    fun hasAnyTraffic(videoBytes: Long?, audioBytes: Long?, totalBytes: Long?, rxBytes: Long?): Boolean { if (videoBytes == null && totalBytes == null) return false; return (videoBytes ?: 0L) > 0L || (audioBytes ?: 0L) > 0L || (totalBytes ?: 0L) > 0L || (rxBytes ?: 0L) > 0L }
    /**
     * Since && binds tighter than ||, this is true when the codec name is set, or when width and
     * height are both positive.
     */
    fun hasVideoInfo(codecName: String?, width: Int?, height: Int?): Boolean { return !codecName.isNullOrBlank() || (width ?: 0) > 0 && (height ?: 0) > 0 }
    /**
     * Dimensions must both be positive and video must be present. Otherwise fps, width and height
     * are all dropped together, so a known fps never appears without a size.
     */
    fun createVideoFields(hasVideo: Boolean, fps: Double?, width: Int?, height: Int?): VideoFields { val hasInfo = (width ?: 0) > 0 && (height ?: 0) > 0; return if (hasVideo && hasInfo) VideoFields(fps, width, height) else VideoFields(null, null, null) }
    /**
     * With only audio, the whole total goes to audio. With only video, the whole total goes to
     * video. When both or neither are present, the total is split using an audio figure.
     */
    fun resolveBitrate(bitRateKb: Int, videoCodecBytes: Long?, audioCodecBytes: String?, videoCodecSampleRate: Int?, audioCodecSampleRate: Long?, hasVideoMedia: Boolean, hasAudioMedia: Boolean): Pair<Int, Int> {
        if (!hasVideoMedia && hasAudioMedia) {
            return Pair(0, bitRateKb.coerceAtLeast(0))
        }
        if (hasVideoMedia && !hasAudioMedia) {
            return Pair(bitRateKb.coerceAtLeast(0), 0)
        }
        // A positive value passed as videoCodecBytes is treated as bits per second and divided by
        // 1000, so 128000 becomes 128. Otherwise estimateAudioBitrate supplies a guess.
        val audioKbps = videoCodecBytes?.takeIf { it > 0L }?.let { (it / 1000L).toInt() }
            ?: estimateAudioBitrate(audioCodecBytes, videoCodecSampleRate, audioCodecSampleRate)
        if (audioKbps <= 0) {
            return Pair(bitRateKb.coerceAtLeast(0), 0)
        }
        // The audio share is capped at the total, video gets the rest
        val audio = audioKbps.coerceAtMost(bitRateKb.coerceAtLeast(0))
        return Pair((bitRateKb - audio).coerceAtLeast(0), audio)
    }

    /**
     * A null method, a thrown exception or a non-numeric result each yield null. Integer and Long
     * results are both widened to Long.
     */
    fun invokeLongGetter(target: Any?, method: java.lang.reflect.Method?): Long? {
        if (method == null) return null
        return try {
            val r = method.invoke(target)
            if (r is Number) r.toLong() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Holds either all three video values or none, as produced by createVideoFields.
     */
    data class VideoFields(
        val fps: Double? = null,
        val width: Int? = null,
        val height: Int? = null,
    )

    companion object {
        private const val TAG = "RtmpStatsCollector"
    }
}
