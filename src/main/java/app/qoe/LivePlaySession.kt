/*
 * Collects quality-of-experience metrics for one live playback at a time, fed by player callbacks
 * for state, first frames, buffering, errors, endpoints and stats snapshots. startPlay opens a
 * MetricSink and bumps a generation number; every later callback may carry that number and is
 * dropped when it no longer matches. Counters, buffering spans and reconnect state are kept under
 * lock and reported as events, as periodic windowed samples built by statsWindow, and as a summary
 * when endSession closes the sink. Stats snapshots are sampled in two locked phases, with CPU and
 * memory read between them.
 */
package app.qoe

import android.content.Context
import app.rtc.stats.RtcStatsCollector
import app.rtc.stats.RtmpMediaEndpoint
import app.stream.ConnectParams
import app.stream.HostNormalizer
import app.stream.DCLiveError
import app.stream.DCLiveRecoverySnapshot
import app.stream.PlaybackState
import app.stream.RecoveryState
import app.stream.TokenSanitizer
import app.stream.VideoDecodeStrategy

/**
 * 直播播放 QoE 采集会话：由播放器的状态、统计与错误事件驱动指标上报。
 */
class LivePlaySession(
    context: Context? = null,
    private val options: QoeConfigSource = QoeConfig.INSTANCE,
    private val clock: TimeSource = RealTimeSource.INSTANCE,
    /** 网络类型提供者。 */
    private val networkInfoProvider: NetworkTypeSource = NetworkTypeProvider(context),
    private val cpuSampler: DeviceMetricsProvider = MetricSnapshotProvider.INSTANCE,
    private val systemInfo: QoeSampler = QoeSampler(),
) {
    /**
     * Passed to QoeAutoInit.init on every startPlay call; null when no Context was given.
     */
    private val appContext = context?.applicationContext
    /**
     * Guards all session state below; every public entry point takes it before touching fields,
     * except the stats path, which also uses statsLock.
     */
    private val lock = Any()
    /**
     * Serializes sampleStats runs started from onStats; it is taken outside lock, and sampleStats
     * then takes lock inside it, never the other way round.
     */
    private val statsLock = Any()
    private val audioPlayoutStats = RateCalculator()
    private val mediaStats = CodecState()
    private val freezeStats = MediaStatsCollector()

    /**
     * 当前会话；为空表示无活动会话。
     */
    private var session: MetricSink? = null

    /**
     * 资源代次号；回调携带的代次不匹配时丢弃。
     */
    private var generation = 0L
    /**
     * Clock reading when the sink opened; first-frame and late-reopen costs are measured from it
     * and clamped at 0.
     */
    private var startElapsedMs = 0L
    /**
     * Null until the first stats window has set its baseline; null together with a positive due
     * marks the next playing snapshot as a baseline-only window.
     */
    private var lastSampleTimeMs: Long? = null
    /**
     * Length a stats window must reach before it is built and sent; redrawn from jitteredDelay
     * after each flush and cleared when a session ends.
     */
    private var nextSampleDueMs: Long? = null
    /**
     * Baseline handed to systemInfo.computeDelta for system CPU; set when a window starts and
     * cleared in synchronous sampling mode.
     */
    private var systemCpuEpoch: Long? = null
    private var playMode: ConnectParams? = null
    /**
     * Identity of the open stream, built in startPlay, so a repeated start for the same stream can
     * return the current generation without reopening.
     */
    private var playKey: String? = null
    /**
     * Set by either first-frame callback; before it is true, stats advance counter baselines only,
     * and errors end the session instead of being logged as recoverable.
     */
    private var playing = false
    /**
     * Makes PLAY_FAILED fire at most once per session.
     */
    private var failed = false
    /**
     * True from RECONNECT_START until recovery, failure or a fail-fast reset; while true, further
     * reconnect signals are ignored, so reconnectCount counts episodes, not callbacks.
     */
    private var reconnecting = false
    private var reconnectStartMs: Long? = null
    /**
     * Error parsed at reconnect start; merged into the RECONNECT_FAILED fields if the reconnect
     * later fails.
     */
    private var lastError: LiveQoeFailureFields? = null
    private var reconnectCount = 0
    private var firstVideoFrameSeen = false
    private var firstAudioFrameSeen = false
    /**
     * Only the video path (elapsedSinceStart with first = true) fills this, and only once, so the
     * summary reports time to the first video frame.
     */
    private var firstFrameCostMs: Long? = null
    /**
     * Start of the buffering span now in progress, or null; takeBufferingDelta moves it forward so
     * that no part of a span is counted twice.
     */
    private var bufferingStartMs: Long? = null
    /**
     * Buffering not yet carried by a stats window; the total* fields hold the whole-session sums
     * for the summary.
     */
    private var pendingBufferingMs = 0L
    private var pendingBufferingCount = 0
    private var totalBufferingMs = 0L
    private var totalBufferingCount = 0
    private var audioFreezeMsTotal = 0L
    private var videoFreezeMsTotal = 0L
    /**
     * Set only after an asynchronous sample is submitted; while false, the summary carries
     * freezeStats so the numbers still reach the sink once.
     */
    private var statsReported = false

    private var videoDecoder: DecoderTelemetry? = null
    /**
     * Two separate baselines for the same cumulative counters: takeCounterDelta with first = true
     * advances audioCounters, and with first = false advances videoCounters.
     */
    private var audioCounters = LiveQoeCounterState()
    private var videoCounters = LiveQoeCounterState()
    /**
     * Accumulates per-snapshot fields between flushes; markStart restarts the window at the given
     * time.
     */
    private val statsWindow = QoeWindowAggregator()
    /**
     * Connection-level fields; its snapshot is merged into every reportEvent and into each sample,
     * and it tracks reconnect, recovery, failure and downtime.
     */
    private val sessionFields = ConnectionStateTracker()
    private val mediaEndpointTracker = CurrentValueTracker()
    /**
     * Written without lock, so it is volatile; startPlay reads it once for RTMP only, to record
     * the decode strategy name.
     */
    @Volatile
    private var transportSupplier: () -> VideoDecodeStrategy? = { null }
    /**
     * Incremented under lock for each accepted onStats call; lastStatsSequence holds the newest
     * one processed, so older snapshots that arrive late are dropped.
     */
    private var statsSequence = 0L
    private var lastStatsSequence = 0L
    /**
     * Latest endpoint known to have a remote IP; failure events attach it without overwriting
     * their own keys, and RECONNECT_START consumes it.
     */
    private var pendingMediaEndpoint: QoeMediaEndpoint? = null
    /**
     * Carries a due sample out of the first locked phase of sampleStats, so the sink, generation
     * and sequence can be checked again before submitting.
     */
    private data class PlaySamplePlan(
        val generation: Long,
        val sequence: Long,
        val session: MetricSink,
        val mode: ConnectParams,
        val fields: Map<String, Any?>,
        val systemCpuEpoch: Long?,
    )
    /**
     * A null generation means the caller does not track generations and is always accepted;
     * otherwise it must equal the current one exactly.
     */
    private fun matchesGeneration(generation: Long?): Boolean {
        val expected = generation ?: return true
        return expected == this.generation
    }

    private fun ensureSystemCpuEpoch(): Long? {
        val epoch = systemCpuEpoch
        if (epoch == null) {
            systemCpuEpoch = systemInfo.startNewGeneration()
        }
        return epoch
    }

    /**
     * Session fields go in first and params are put after them, so an event's own keys win on a
     * clash; nothing is sent when there is no open session.
     */
    private fun reportEvent(event: String, params: Map<String, Any?> = emptyMap()) {
        val merged = LinkedHashMap(sessionFields.snapshot())
        merged.putAll(params)
        session?.recordEvent(event, merged)
    }

    /**
     * 注入 RTMP 播放时使用的视频解码策略提供者。
     */
    fun setTransportSupplier(supplier: () -> VideoDecodeStrategy?) {
        transportSupplier = supplier
    }

    /**
     * Takes the lock, so the answer agrees with the state that other locked calls see.
     */
    val isActive: Boolean
        get() = synchronized(lock) { session != null }

    /**
     * 用户停止播放：以 USER_STOP 结束会话。
     */
    fun endUserStop(playGeneration: Long? = null) {
        // Exceptions from the sink are reported and swallowed, as in every public entry point
        // here, so a metrics failure never reaches the player.
        try {
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                endSession("USER_STOP")
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.endUserStop", e)
        }
    }

    /**
     * 播放被策略拦截：结束会话。
     */
    fun endPolicyBlocked(playGeneration: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                // A block that arrives after playback started is reported under a separate reason
                // from one that stops playback before it begins.
                endSession(if (playing) "POLICY_BLOCKED_LATE" else "POLICY_BLOCKED")
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.endPolicyBlocked", e)
        }
    }

    /**
     * 当前会话代次号。
     */
    fun currentGeneration(): Long {
        return synchronized(lock) { generation }
    }

    /**
     * 结束会话：上报终态原因与汇总字段后清空本地状态。
     */
    private fun endSession(reason: String, extra: Map<String, Any?> = emptyMap()) {
        // Does nothing without a sink. Windows are flushed before the summary is built, because
        // the flush needs session and playing still set.
        val current = session ?: return
        val nowMs = clock.elapsedRealtime()
        // Only RTMP tracks buffering. Any open span is cut at now and pushed into the window, so
        // the final flush includes it.
        if (playMode == ConnectParams.RTMP && playing) {
            val buffering = takeBufferingDelta(nowMs)
            if (buffering.ms > 0L || buffering.count > 0) {
                val fields = LinkedHashMap<String, Any?>(sessionFields.snapshot())
                fields["bufferingMs"] = buffering.ms
                fields["bufferingCount"] = buffering.count
                statsWindow.accumulate(fields, nowMs)
            }
        }
        // Window-level connection fields are put after the summary, so they replace summary keys
        // of the same name.
        val windowFields = flushStatsWindow(nowMs)
        val summary = LinkedHashMap(buildSummary(extra))
        summary.putAll(windowFields)
        current.end(reason, summary)
        // Generation is not bumped, so callbacks from this play still match but find no session
        // and return early; release bumps it.
        session = null
        resetState(bumpGeneration = false)
    }

    /** 收尾时刷新剩余统计窗口，返回会话级连接字段。 */
    private fun flushStatsWindow(nowMs: Long): Map<String, Any?> {
        // Downtime deltas are taken even when no sample is sent, so they still reach the summary
        // through the returned map.
        val downtime = sessionFields.takeDowntimeDeltas(nowMs)
        val windowFields = statsWindow.build(nowMs, 1000L, true)
        if (playing && windowFields != null) {
            val current = session
            if (current != null) {
                val fields = LinkedHashMap(windowFields)
                fields.putAll(downtime)
                fields.putAll(sessionFields.snapshot())
                current.flushSample(fields)
            }
        }
        // Clears the sampling schedule so that a later window starts with a fresh baseline.
        lastSampleTimeMs = null
        nextSampleDueMs = null
        // Returned to endSession, which merges it over the summary fields.
        val result = LinkedHashMap(sessionFields.snapshot())
        result.putAll(downtime)
        return result
    }

    /**
     * Extra fields go through putIfNotNull, so null values are left out; mediaStats is written
     * after them and wins on shared keys.
     */
    private fun buildSummary(extra: Map<String, Any?>): Map<String, Any?> {
        val summary = LinkedHashMap<String, Any?>()
        firstFrameCostMs?.let { summary["firstFrameCostMs"] = it }
        summary["reconnectCount"] = reconnectCount
        summary["bufferingMsTotal"] = totalBufferingMs
        summary["bufferingCountTotal"] = totalBufferingCount
        summary["audioFreezeMsTotal"] = audioFreezeMsTotal
        summary["videoFreezeMsTotal"] = videoFreezeMsTotal
        videoDecoder?.metrics()?.let { summary.putAll(it) }
        for ((key, value) in extra) {
            putIfNotNull(summary, key, value)
        }
        mediaStats.putInto(summary)
        // freezeStats is added to the summary only when no asynchronous sample was submitted.
        if (!statsReported) {
            freezeStats.applyStatsTo(summary)
        }
        return summary
    }

    /**
     * Clears everything tied to one play. Bumping the generation invalidates callbacks carrying
     * the old number; endSession skips the bump and release and startPlay request it.
     */
    private fun resetState(bumpGeneration: Boolean) {
        if (bumpGeneration) {
            generation += 1L
        }
        lastSampleTimeMs = null
        nextSampleDueMs = null
        playMode = null
        playKey = null
        playing = false
        failed = false
        systemCpuEpoch = null
        reconnecting = false
        reconnectStartMs = null
        lastError = null
        reconnectCount = 0
        firstVideoFrameSeen = false
        firstAudioFrameSeen = false
        firstFrameCostMs = null
        bufferingStartMs = null
        pendingBufferingMs = 0L
        pendingBufferingCount = 0
        totalBufferingMs = 0L
        totalBufferingCount = 0
        audioFreezeMsTotal = 0L
        videoFreezeMsTotal = 0L
        audioPlayoutStats.reset()
        mediaStats.reset()
        freezeStats.reset()
        statsReported = false
        videoDecoder = null
        statsSequence = 0L
        lastStatsSequence = 0L
        audioCounters = LiveQoeCounterState()
        videoCounters = LiveQoeCounterState()
        statsWindow.reset()
        sessionFields.reset()
        mediaEndpointTracker.clear()
        pendingMediaEndpoint = null
    }

    // ---------- 播放流程 ----------

    /**
     * 开始播放采集：解析流标识 → 打开会话 → PLAY_START。
     * @return 当前资源代次号；采集关闭或出错时返回 0。
     */
    fun startPlay(
        mode: ConnectParams,
        group: String?,
        rawPath: String?,
        businessDomain: String? = null,
        mediaEndpointDomain: String? = null,
        force: Boolean = false,
    ): Long {
        return try {
            QoeAutoInit.init(appContext)
            if (!options.isEnabled) return 0L
            synchronized(lock) {
                // Example: mode RTMP, streamId s1, rawPath live/s1?token=x gives the key
                // RTMP:s1:live/s1, so a change only in the query keeps the same session.
                val streamId = StreamUrlParser.resolveOrFallback(group, rawPath)
                val sessionKey =
                    mode.name + ":" + (streamId ?: "") + ":" + (rawPath ?: "").substringBefore('?')
                // A repeated start for the same stream is a no-op unless force is set.
                if (session != null && playKey == sessionKey && !force) {
                    return generation
                }
                // A forced restart of the same stream closes the old session as USER_STOP; a
                // different stream closes it as SWITCH.
                if (session != null) {
                    endSession(if (playKey == sessionKey) "USER_STOP" else "SWITCH")
                }
                // The generation is bumped before the sink is created, so even when createSink
                // returns null the caller gets a new number and no session is open; the starting
                // value 0 never names an opened session.
                resetState(bumpGeneration = true)
                playMode = mode
                playKey = sessionKey
                val sessionType = connectPullMode(mode)
                val protocol = connectProtocolName(mode, isPublish = false)
                val cleanBusinessDomain = HostNormalizer.INSTANCE.normalizeHost(businessDomain)
                val cleanMediaDomain = HostNormalizer.INSTANCE.normalizeHost(mediaEndpointDomain)
                val networkType = networkInfoProvider.getNetworkType()
                val videoDecodeStrategy: String? =
                    if (mode == ConnectParams.RTMP) transportSupplier()?.name else null
                val params = QoeSessionParams(
                    sessionType = sessionType,
                    protocol = protocol,
                    role = "audience",
                    streamId = streamId,
                    businessVhost = cleanBusinessDomain,
                    mediaHost = cleanMediaDomain,
                    networkType = networkType,
                    videoDecodeStrategy = videoDecodeStrategy,
                )
                // When no sink is created, later callbacks see session null and return early.
                val opened = options.createSink(params) ?: return generation
                session = opened
                // Set after the sink opens, so first-frame costs exclude the time taken to create
                // the sink.
                startElapsedMs = clock.elapsedRealtime()
                reportEvent("PLAY_START")
                generation
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.startPlay", e)
            0L
        }
    }

    // ---------- 播放状态 ----------

    /**
     * 首个视频帧：标记播放中并上报 FIRST_VIDEO_FRAME。
     */
    fun onFirstVideoFrame(playGeneration: Long? = null) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                // playing and recovery are updated before the session and once-only checks, so
                // later frames still signal media recovery during reconnects.
                playing = true
                onMediaRecovered()
                // FIRST_VIDEO_FRAME is sent at most once per session; recordEvent is called
                // directly, without the sessionFields snapshot that reportEvent adds.
                if (firstVideoFrameSeen) return
                val current = session ?: return
                firstVideoFrameSeen = true
                current.recordEvent("FIRST_VIDEO_FRAME", pairsToMap("costMs" to elapsedSinceStart(first = true)))
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onFirstVideoFrame", e)
        }
    }

    /**
     * 视频在首帧之后重新打开：上报 LATE_VIDEO_REOPEN。
     */
    fun onLateVideoReopen(playGeneration: Long?, reason: String?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                if (session == null) return
                reportEvent(
                    "LATE_VIDEO_REOPEN",
                    pairsToMap(
                        "costMs" to (clock.elapsedRealtime() - startElapsedMs).coerceAtLeast(0L),
                        "reason" to reason,
                    ),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onLateVideoReopen", e)
        }
    }

    /**
     * Like onFirstVideoFrame, but recovery is signalled only when recoveredSignal is true, and
     * firstFrameCostMs is left untouched.
     */
    fun onFirstAudioFrame(playGeneration: Long? = null, recoveredSignal: Boolean = true) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                playing = true
                if (recoveredSignal) onMediaRecovered()
                if (firstAudioFrameSeen) return
                val current = session ?: return
                firstAudioFrameSeen = true
                current.recordEvent("FIRST_AUDIO_FRAME", pairsToMap("costMs" to elapsedSinceStart(first = false)))
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onFirstAudioFrame", e)
        }
    }

    /**
     * TCP 媒体连接失败：记录失败端点，供后续失败事件附带。
     */
    fun onMediaConnectFailed(endpoint: RtmpMediaEndpoint?, playGeneration: Long?) {
        // Only stores the endpoint; it is reported later, with PLAY_FAILED, RECONNECT_START or
        // RECONNECT_FAILED. Endpoints without an IP are ignored.
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration) || session == null) return
                if (endpoint == null) return
                val ip = endpoint.remoteIp
                if (ip == null || ip.isBlank()) return
                pendingMediaEndpoint =
                    QoeMediaEndpoint(endpoint.routeNodeHost, ip, endpoint.remotePort, "tcp", "IJK_TCP_CONNECT_FAILED")
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onMediaConnectFailed", e)
        }
    }

    /**
     * TCP 媒体端点已知：更新媒体路径。
     */
    fun onMediaEndpoint(endpoint: RtmpMediaEndpoint?, playGeneration: Long?) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration) || session == null) return
                if (endpoint == null) return
                val ip = endpoint.remoteIp
                if (ip == null || ip.isBlank()) return
                // Unlike a connect failure, a usable endpoint goes through updateMediaPath, which
                // may report MEDIA_PATH_CHANGED and also keeps it as the pending endpoint.
                updateMediaPath(QoeMediaEndpoint(endpoint.routeNodeHost, ip, endpoint.remotePort, "tcp", "IJK_TCP"))
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onMediaEndpoint", e)
        }
    }

    /**
     * 将播放状态接入会话状态机；Failed 与结束状态收敛会话。
     */
    fun onPlayerState(
        state: PlaybackState,
        message: String?,
        playGeneration: Long? = null,
        errorParams: Map<String, Any?>? = null,
    ) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                // Failed and StoppedOrEnded close the session; Playing only notes recovery in
                // progress when a reconnect is active; other states are ignored.
                when (state) {
                    PlaybackState.Reconnecting ->
                        startReconnect(message, errorParams)
                    PlaybackState.Failed -> onPlayerFailed(message, errorParams)
                    PlaybackState.Playing -> if (reconnecting) {
                        sessionFields.onRecovering()
                    }
                    // A message starting with completed, in any case, closes the session as
                    // COMPLETED; any other stop closes it as USER_STOP.
                    PlaybackState.StoppedOrEnded ->
                        endSession(
                            if (message?.startsWith("completed", ignoreCase = true) == true)
                                "COMPLETED"
                            else
                                "USER_STOP",
                        )
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onPlayerState", e)
        }
    }

    /**
     * 播放决策被策略拦截：上报 PLAYBACK_POLICY_BLOCKED。
     */
    fun onPolicyBlockedDecision(decisionId: String, playGeneration: Long?) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                val current = session ?: return
                // The decision id goes through TokenSanitizer before it is reported. recordEvent
                // is called directly, so no session fields are attached.
                current.recordEvent(
                    "PLAYBACK_POLICY_BLOCKED",
                    pairsToMap(
                        "phase" to "route_policy",
                        "serverRequestId" to TokenSanitizer.sanitize(decisionId),
                    ),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onPolicyBlockedDecision", e)
        }
    }

    /**
     * 仅在 active 为 true 时进入重连；已在重连中时重复调用不会重置计数。
     */
    fun onReconnectState(
        active: Boolean,
        message: String?,
        errorParams: Map<String, Any?>?,
        playGeneration: Long? = null,
    ) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                // active = false is ignored here; the reconnect ends through media recovery or
                // failure instead.
                if (active) {
                    startReconnect(message, errorParams)
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onReconnectState", e)
        }
    }

    /** 进入重连：结算进行中的缓冲并上报 RECONNECT_START。 */
    private fun startReconnect(
        message: String?,
        errorParams: Map<String, Any?>?,
    ) {
        // Requires an open session and runs once per reconnect episode; a second call while
        // reconnecting has no effect.
        val current = session ?: return
        if (reconnecting) return
        val safeParams = errorParams.clampReconnectAttempt()
        val now = clock.elapsedRealtime()
        // An open buffering span is closed at the reconnect start so that reconnect time is not
        // counted as buffering. Example: start 5000, now 5300 adds 300 ms to the pending and total
        // counts.
        bufferingStartMs?.let {
            val span = (now - it).coerceAtLeast(0L)
            pendingBufferingMs += span
            totalBufferingMs += span
            bufferingStartMs = null
        }
        reconnecting = true
        reconnectStartMs = now
        // Counted only on the move into reconnecting, so the summary's reconnectCount counts
        // episodes.
        reconnectCount += 1
        sessionFields.onReconnecting(now)
        // With error fields present, the parsed error is kept in lastError for a later
        // RECONNECT_FAILED; otherwise lastError is cleared and the event carries only reason and
        // recovery details.
        val error = if (hasErrorFields(safeParams)) {
            parseErrorInfo(safeParams, message).ensureRequestId().also { lastError = it }
                .toMap(recoverable = true).toMutableMap()
        } else {
            lastError = null
            mutableMapOf()
        }
        error += pairsToMap(
            "reason" to recoveryReason(safeParams, message),
            "attempt" to firstNumber(safeParams, "reconnect_attempt", "attempt")?.toInt(),
            "windowRemainingMs" to firstNumber(safeParams, "window_remaining_ms")?.toLong(),
            "networkAvailable" to firstBoolean(safeParams, "network_available"),
        )
        error += recoveryFields(safeParams)
        // Endpoint keys are added only when absent, then the endpoint is used up so it is not
        // attached again.
        mergeEndpointFields(error, pendingMediaEndpoint)
        pendingMediaEndpoint = null
        reportEvent("RECONNECT_START", error)
    }

    /**
     * 恢复流程完成：按媒体恢复处理并附带恢复详情。
     */
    fun onRecoveryCompleted(
        snapshot: DCLiveRecoverySnapshot,
        frameSnapshotUsed: Boolean,
        progressCapability: String?,
    ) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                // There is no generation check here, so a completion reaches whichever session is
                // current; it also clears reconnect state through onMediaRecovered.
                onMediaRecovered(
                    detail = pairsToMap(
                        "recoveryId" to snapshot.recoveryId,
                        "recoveryAttempt" to snapshot.attempt,
                        "recoveryElapsedMs" to snapshot.elapsedMs,
                        "maxAttempts" to snapshot.maxAttempts,
                        "remainingAttempts" to snapshot.remainingAttempts,
                        "retryIntervalMs" to snapshot.retryIntervalMs,
                        "frameSnapshotUsed" to frameSnapshotUsed,
                        "progressCapability" to progressCapability,
                    ),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onRecoveryCompleted", e)
        }
    }

    /**
     * 恢复阶段：音频或视频恢复时上报对应事件，其余阶段忽略。
     */
    fun onRecoveryStage(
        snapshot: DCLiveRecoverySnapshot,
        frameSnapshotUsed: Boolean,
        progressCapability: String?,
    ) {
        try {
            if (!options.isEnabled) return
            // Stages other than audio or video recovery return before the lock is taken.
            val event = when (snapshot.state) {
                RecoveryState.AUDIO_RECOVERED -> "AUDIO_RECOVERED"
                RecoveryState.VIDEO_RECOVERED -> "VIDEO_RECOVERED"
                else -> return
            }
            synchronized(lock) {
                reportEvent(
                    event,
                    pairsToMap(
                        "recoveryId" to snapshot.recoveryId,
                        "attempt" to snapshot.attempt,
                        "costMs" to snapshot.elapsedMs,
                        "maxAttempts" to snapshot.maxAttempts,
                        "remainingAttempts" to snapshot.remainingAttempts,
                        "retryIntervalMs" to snapshot.retryIntervalMs,
                        "frameSnapshotUsed" to frameSnapshotUsed,
                        "progressCapability" to progressCapability,
                    ),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onRecoveryStage", e)
        }
    }

    /**
     * 路由决策完成：上报 ROUTE_DECISION。
     */
    fun onRouteDecision(reason: String, costMs: Long, playGeneration: Long?) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                reportEvent(
                    "ROUTE_DECISION",
                    pairsToMap("reason" to reason, "costMs" to costMs.coerceAtLeast(0L)),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onRouteDecision", e)
        }
    }

    // ---------- 媒体指标 ----------

    /**
     * 统计快照入口：在后台按采样节奏处理。
     */
    fun onStats(snapshot: RtcStatsCollector.RtcStatsSnapshot, playGeneration: Long? = null) {
        try {
            // A fast, locked step that only stamps the snapshot with a generation and a sequence
            // number; the heavy work runs later in the block passed to options.onChanged.
            val plan = synchronized(lock) {
                if (session == null || !matchesGeneration(playGeneration)) return
                // A caller without a generation gets the current one, so later checks in
                // sampleStats still drop the work if a new play starts in between.
                LiveStatsWork(playGeneration ?: generation, ++statsSequence)
            }
            options.onChanged {
                    synchronized(statsLock) {
                    sampleStats(snapshot, plan)
                    }
                }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onStats", e)
        }
    }

    /** 目标迁移事件。 */
    fun onTargetChanged(
        targetMigrationId: Long,
        protocol: String,
        success: Boolean,
        message: String,
    ) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                reportEvent(
                    "TARGET_CHANGED",
                    pairsToMap(
                        "targetMigrationId" to targetMigrationId,
                        "protocol" to protocol,
                        "success" to success,
                        "detail" to message,
                    ),
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onTargetChanged", e)
        }
    }

    /** 播放失败：上报 PLAY_FAILED、ERROR 并结束会话；重连中的失败改报 RECONNECT_FAILED。 */
    private fun onPlayerFailed(message: String?, errorParams: Map<String, Any?>?) {
        // Fail-fast stream-not-found skips the reconnect path even during a reconnect: its state
        // is cleared first and the failure is reported as a plain ERROR.
        val parsed = parseErrorInfo(errorParams, message)
        val notFoundFailFast =
            firstBoolean(errorParams, "stream_not_found_fail_fast") == true
        if (notFoundFailFast && reconnecting) {
            // stream_not_found 快速失败时复位重连状态，不上报 RECONNECT_FAILED。
            lastError = null
            reconnecting = false
            reconnectStartMs = null
        }
        // The reconnect path runs while reconnecting, or when the parsed code is already
        // RECONNECT_FAILED; evidence from the player's latest failure, if any, is merged with the
        // stored reconnect error.
        if (!notFoundFailFast && (reconnecting || parsed.errorCode == "RECONNECT_FAILED")) {
            val evidence = errorParams?.get("latest_failure_evidence") as? Map<*, *>
            val original = if (evidence != null) {
                mergeErrorInfoFromMap(parsed, evidence, lastError)
            } else {
                mergeErrorFields(parsed, lastError)
            }
            lastError = null
            reconnecting = false
            reconnectStartMs = null
            sessionFields.markFailed(clock.elapsedRealtime())
            reportPlayFailed("RECONNECT_FAILED")
            // The root code falls back to the merged error's own code unless that code is itself
            // RECONNECT_FAILED, so the wrapper code is never reported as its own root.
            val rootCode = original.rootErrorCode
                ?: original.errorCode.takeIf { it != "RECONNECT_FAILED" }
            val error = original
                .toMap(
                    "RECONNECT_FAILED",
                    rootCode,
                    "RECONNECT",
                    recoverable = false,
                )
                .toMutableMap()
            error += recoveryFields(errorParams)
            mergeEndpointFields(error, pendingMediaEndpoint)
            reportEvent("RECONNECT_FAILED", error)
            // onNetworkError always ends the session, as NETWORK_DOWN or ERROR, so the return
            // below skips the plain-error path.
            onNetworkError(
                original,
                errorParams,
                original.toShortMap(
                    "RECONNECT_FAILED",
                    rootCode,
                    "RECONNECT",
                ),
            )
            return
        }
        // Plain failure path: PLAY_FAILED is sent only if playback never started, then ERROR, then
        // the session ends.
        reportPlayFailed(parsed.errorCode)
        reportEvent("ERROR", parsed.toMap(recoverable = false))
        onNetworkError(parsed, errorParams, parsed.toShortMap())
    }

    /** 首次失败且尚未播放时上报 PLAY_FAILED。 */
    private fun reportPlayFailed(errorCode: String?) {
        // Once playing, or after a first failure, later failures produce no PLAY_FAILED.
        if (!playing && !failed && session != null) {
            failed = true
            val fields = LinkedHashMap(pairsToMap("errorCode" to errorCode))
            mergeEndpointFields(fields, pendingMediaEndpoint)
            reportEvent("PLAY_FAILED", fields)
        }
    }

    fun release() {
        try {
            synchronized(lock) {
                // The session is closed without a generation bump, then resetState bumps it, so
                // callbacks still on their way from the old play no longer match.
                endSession("USER_STOP")
                resetState(bumpGeneration = true)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.release", e)
        }
    }
    private fun sampleStats(
        snapshot: RtcStatsCollector.RtcStatsSnapshot,
        plan: LiveStatsWork,
    ) {
        // Set only when an asynchronous sample is due; the rest of the work happens outside lock.
        var statsPlan: PlaySamplePlan? = null
        synchronized(lock) {
            val current = session ?: return
            val mode = playMode ?: return
            // Drops work from an older play and snapshots older than one already handled. Example:
            // sequence 4 arriving after 5 returns here.
            if (!matchesGeneration(plan.generation) || plan.sequence <= lastStatsSequence) return
            lastStatsSequence = plan.sequence
            mediaStats.update(snapshot.downlink.videoCodec, snapshot.downlink.audioCodec)
            updateVideoDecoder(
                ConfigMerger.merge(
                    snapshot.downlink.videoDecoderInfo,
                    snapshot.downlink.isHardwareDecode,
                    snapshot.downlink.videoDecoder,
                ),
            )
            // RTC 取累计中断/冻结时长；RTMP 取音频欠载累计值，视频不采。
            val rawCounterState = if (mode == ConnectParams.RTC) {
                LiveQoeCounterState(
                    audioFreezeMs = snapshot.downlink.totalInterruptionDurationMs,
                    videoFreezeMs = snapshot.downlink.totalFreezesDurationMs,
                )
            } else {
                LiveQoeCounterState(audioFreezeMs = (snapshot.extras["qoeAudioUnderrunMs"] as? Number)?.toLong())
            }
            val playoutLevel = if (mode == ConnectParams.RTMP) {
                audioPlayoutStats.calculateAverage(
                    (snapshot.extras["qoeAudioPlayoutLevelSum"] as? Number)?.toLong(),
                    (snapshot.extras["qoeAudioPlayoutDurationMs"] as? Number)?.toLong(),
                )
            } else {
                null
            }
            // Session-total pass over the cumulative counters; before playing it still advances
            // its baseline, so freezes from before the first frame are never counted.
            val first = takeCounterDelta(rawCounterState, first = true)

            // Before the first frame, both baselines are advanced and the endpoint is tracked, but
            // nothing is added to a window.
            if (!playing) {
                takeCounterDelta(rawCounterState, first = false)
                updateMediaPath(QoeMediaEndpoint.fromParams(snapshot))
                return
            }
            // Per-snapshot deltas add up to the session totals reported in the summary.
            audioFreezeMsTotal += first.audioFreezeMs ?: 0L
            videoFreezeMsTotal += first.videoFreezeMs ?: 0L

            val nowMs = clock.elapsedRealtime()
            val last = lastSampleTimeMs
            val intervalMs = options.uploadIntervalMs.coerceAtLeast(0L)
            // A schedule is drawn only when none exists yet; it is kept until a window is built.
            var due = nextSampleDueMs ?: jitteredDelay(intervalMs, options.minDelayMs)
            // The first playing snapshot with a positive due only sets a baseline; with due 0
            // there is no baseline pass and each snapshot builds a window.
            val windowStart = last == null && due > 0L
            val counter = takeCounterDelta(rawCounterState, first = false)
            val buffering = if (mode == ConnectParams.RTMP) takeBufferingDelta(nowMs) else BufferingDelta()
            if (windowStart) {
                // 首个窗口只建立基线：本轮不上报统计，但推进下一轮边界。
                lastSampleTimeMs = nowMs
                // The CPU baseline and the next due are reset together with the window start, so
                // the first full window measures from this point.
                systemCpuEpoch = systemInfo.startNewGeneration()
                due = jitteredDelay(intervalMs, options.minDelayMs)
                nextSampleDueMs = due
                // 校准窗口起点。
                statsWindow.markStart(nowMs)
            }
            // The baseline window carries empty counter deltas and no playout level, because they
            // would cover time from before the window.
            val windowDeltas = if (windowStart) LiveQoeCounterDeltas() else counter
            val audioPlayoutRate = if (windowStart) null else playoutLevel
            val fields = LinkedHashMap(
                buildStatsFields(
                    snapshot = snapshot,
                    mode = mode,
                    deltas = windowDeltas,
                    buffering = buffering,
                    audioPlayoutLevel = audioPlayoutRate,
                ),
            )
            // 只为已出首帧的媒体记录数值统计。
            if (firstVideoFrameSeen) freezeStats.recordNumericStats(fields)
            if (firstAudioFrameSeen) {
                freezeStats.recordNumericStats(pairsToMap("recvAudioBitrateKbps" to fields["recvAudioBitrateKbps"]))
            }
            // 附加会话级连接字段。
            fields += sessionFields.snapshot()
            val endpoint = QoeMediaEndpoint.fromParams(snapshot)
            endpoint?.toParamMap()?.let { fields += it }
            updateMediaPath(endpoint)
            // Stalls are allowed in a baseline window only when it actually saw buffering.
            statsWindow.accumulate(fields, nowMs, allowStall = !windowStart || buffering.ms > 0L || buffering.count > 0)
            // Waits until the window has lasted due ms. Example: due 10000 and 6000 ms elapsed
            // returns; at 10000 or more the window is built.
            if (windowStart || due > 0L && statsWindow.elapsedSince(nowMs) < due) return
            val windowFields = statsWindow.build(nowMs) ?: return
            // Downtime deltas and session fields are put after the window fields and win on shared
            // keys.
            val reportFields =
                LinkedHashMap(windowFields).also { it.putAll(sessionFields.takeDowntimeDeltas(nowMs)); it.putAll(sessionFields.snapshot()) }
            lastSampleTimeMs = nowMs
            nextSampleDueMs = jitteredDelay(intervalMs, options.minDelayMs)
            statsWindow.markStart(nowMs)
            // When isSampling() is false the sample is finished outside lock with CPU and memory
            // added; otherwise it is sent at once without them.
            if (!options.isSampling()) {
                statsPlan =
                    PlaySamplePlan(generation, plan.sequence, current, mode, reportFields, ensureSystemCpuEpoch())
            } else {
                current.flushSample(reportFields)
                // 同步模式不采系统 CPU，清空基线代次。
                systemCpuEpoch = null
            }
        }
        // Null here means no asynchronous sample was planned, or an early return happened inside
        // the lock.
        val dueStats = statsPlan ?: return
        val combined = LinkedHashMap(dueStats.fields)
        // 系统指标在锁外采集；提交前校验会话、代次与序号未变。
        val systemSnapshot = cpuSampler.current()
        putIfNotNull(combined, "appCpu", systemSnapshot.appCpu)
        putIfNotNull(combined, "systemCpu", systemInfo.computeDelta(dueStats.systemCpuEpoch))
        putIfNotNull(combined, "memoryMb", systemSnapshot.memoryMb)
        ThreadStats.addThreadCount(combined)
        combined["networkType"] = networkInfoProvider.getNetworkType().name
        synchronized(lock) {
            // Submits only if the same sink, generation and sequence are still current; a newer
            // snapshot or a new play makes this one be dropped.
            if (session !== dueStats.session || generation != dueStats.generation || lastStatsSequence != dueStats.sequence) return
            dueStats.session.submitSample(combined)
            statsReported = true
        }
    }

    /**
     * Builds the fields for one snapshot. Which keys appear depends on the mode and on whether the
     * downlink reports extended or primary stats.
     */
    private fun buildStatsFields(
        snapshot: RtcStatsCollector.RtcStatsSnapshot,
        mode: ConnectParams,
        deltas: LiveQoeCounterDeltas,
        buffering: BufferingDelta,
        audioPlayoutLevel: Double?,
    ): Map<String, Any?> {
        val fields = LinkedHashMap<String, Any?>()
        val downlink = snapshot.downlink
        putIfNotNull(fields, "videoCodec", downlink.videoCodec)
        putIfNotNull(fields, "audioCodec", downlink.audioCodec)
        ConfigMerger.merge(
            downlink.videoDecoderInfo,
            downlink.isHardwareDecode,
            downlink.videoDecoder,
        )?.metrics()?.let { fields.putAll(it) }
        if (downlink.hasExtendedStats()) {
            fields["recvVideoBitrateKbps"] = downlink.videoBitrateKbps
            // RTMP reads the decode rate from the snapshot extras, while RTC reads it from the
            // downlink.
            val fps = when (mode) {
                ConnectParams.RTMP -> snapshot.extras["decodeFps"]
                ConnectParams.RTC -> downlink.fps
            }
            putIfNotNull(fields, "recvVideoFps", fps)
            putIfNotNull(fields, "recvVideoWidth", downlink.width)
            putIfNotNull(fields, "recvVideoHeight", downlink.height)
        }
        if (downlink.hasPrimaryStats()) {
            fields["recvAudioBitrateKbps"] = downlink.audioBitrateKbps
        }
        // RTMP reports buffering and, only after the first audio frame, audio freeze and playout
        // level; RTC always reports freeze deltas, network timing and loss.
        when (mode) {
            ConnectParams.RTMP -> {
                putIfNotNull(fields, "renderFps", snapshot.extras["renderFps"])
                putIfNotNull(fields, "tcpSpeedKbps", snapshot.extras["tcpSpeedKbps"])
                fields["bufferingMs"] = buffering.ms
                fields["bufferingCount"] = buffering.count
                if (firstAudioFrameSeen) {
                    putIfNotNull(fields, "audioFreezeMs", deltas.audioFreezeMs)
                    putIfNotNull(fields, "audioPlayoutLevel", audioPlayoutLevel)
                }
            }
            ConnectParams.RTC -> {
                if (firstAudioFrameSeen) {
                    putIfNotNull(fields, "audioPlayoutLevel", toScorePercent(snapshot.extras["remoteAudioLevel"]))
                }
                putIfNotNull(fields, "audioFreezeMs", deltas.audioFreezeMs)
                putIfNotNull(fields, "videoFreezeMs", deltas.videoFreezeMs)
                putIfNotNull(fields, "rttMs", snapshot.rttMs)
                putIfNotNull(fields, "downlinkLoss", downlink.packetLossRatePct)
                putIfNotNull(fields, "downlinkJitterMs", snapshot.extras["downlinkJitterMs"])
                putIfNotNull(fields, "jitterMetricsVersion", snapshot.extras["jitterMetricsVersion"])
                putIfNotNull(fields, "audioDownlinkJitterMs", snapshot.extras["audioDownlinkJitterMs"])
                putIfNotNull(fields, "videoDownlinkJitterMs", snapshot.extras["videoDownlinkJitterMs"])
            }
        }
        return fields
    }

    /** 计算相对上次累计值的增量；first 与非 first 各自维护基线。 */
    private fun takeCounterDelta(current: LiveQoeCounterState, first: Boolean): LiveQoeCounterDeltas {
        // Each pass diffs against its own baseline and then advances only that one, so one
        // cumulative reading yields both a session-total delta and a window delta.
        val previous = if (first) audioCounters else videoCounters
        val delta = LiveQoeCounterDeltas(
            audioFreezeMs = diffNonNegative(previous.audioFreezeMs, current.audioFreezeMs),
            videoFreezeMs = diffNonNegative(previous.videoFreezeMs, current.videoFreezeMs),
        )
        if (first) {
            audioCounters = previous.merge(current)
            return delta
        }
        videoCounters = previous.merge(current)
        return delta
    }

    /** 取出待上报的缓冲增量；缓冲仍在进行时按当前时刻切分。 */
    private fun takeBufferingDelta(nowMs: Long): BufferingDelta {
        // Example: a span opened at 1000 and taken at 1600 yields 600 plus pending and moves the
        // start to 1600; ending it at 2000 later adds only the remaining 400.
        val start = bufferingStartMs
        val span: Long
        if (start != null) {
            span = (nowMs - start).coerceAtLeast(0L)
            totalBufferingMs += span
            bufferingStartMs = nowMs
        } else {
            span = 0L
        }
        val delta = BufferingDelta(pendingBufferingMs + span, pendingBufferingCount)
        pendingBufferingMs = 0L
        pendingBufferingCount = 0
        return delta
    }

    private fun updateVideoDecoder(telemetry: DecoderTelemetry?) {
        telemetry ?: return
        val previous = videoDecoder
        videoDecoder = telemetry
        // Reports only telemetry that carries decoder info and differs from the last; SELECTED if
        // the previous one had no info, CHANGED otherwise.
        if (telemetry.hasDecoderInfo && telemetry != previous) {
            reportEvent(
                if (previous != null && previous.hasDecoderInfo) "VIDEO_DECODER_CHANGED" else "VIDEO_DECODER_SELECTED",
                telemetry.metrics(),
            )
        }
    }

    private fun mergeEndpointFields(
        params: MutableMap<String, Any?>,
        endpoint: QoeMediaEndpoint?,
    ) {
        // Existing keys are kept, so error fields already set are not overwritten by endpoint
        // values.
        endpoint?.toParamMap()?.forEach { (key, value) -> params.putIfAbsent(key, value) }
    }

    private fun recoveryFields(errorParams: Map<String, Any?>?): Map<String, Any?> {
        // Each field takes the first key present among the camelCase and snake_case spellings, so
        // the name a player uses does not matter.
        return pairsToMap(
            "recoveryId" to firstNumber(errorParams, "recoveryId", "recovery_id")?.toLong(),
            "recoveryAttempt" to firstNumber(
                errorParams,
                "recoveryAttempt",
                "recovery_attempt",
                "reconnect_attempt",
                "attempt",
            )?.toInt(),
            "recoveryElapsedMs" to firstNumber(errorParams, "recoveryElapsedMs", "recovery_elapsed_ms")?.toLong(),
            "windowRemainingMs" to firstNumber(errorParams, "windowRemainingMs", "window_remaining_ms")?.toLong(),
            "frameSnapshotUsed" to firstBoolean(errorParams, "frameSnapshotUsed", "frame_snapshot_used"),
        )
    }

    /** RTMP 缓冲开始/结束：累计缓冲次数与时长。 */
    fun onBufferingChanged(buffering: Boolean, playGeneration: Long? = null) {
        try {
            synchronized(lock) {
                // Buffering is tracked only for an open RTMP session.
                if (!matchesGeneration(playGeneration) || playMode != ConnectParams.RTMP || session == null) return
                val nowMs = clock.elapsedRealtime()
                if (buffering) {
                    // Buffering before any first frame is start-up delay and is not counted; a
                    // repeated start while a span is open is ignored.
                    if ((firstVideoFrameSeen || firstAudioFrameSeen) && bufferingStartMs == null) {
                        bufferingStartMs = nowMs
                        pendingBufferingCount++
                        totalBufferingCount++
                        statsWindow.markStart(nowMs)
                    }
                } else {
                    // An end with no recorded start is ignored.
                    val start = bufferingStartMs ?: return
                    val duration = (nowMs - start).coerceAtLeast(0L)
                    pendingBufferingMs += duration
                    totalBufferingMs += duration
                    bufferingStartMs = null
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onBufferingChanged", e)
        }
    }

    /** 播放器报错：可恢复或已在播放时仅记 ERROR；否则上报失败并结束会话。 */
    fun onError(
        code: String?,
        message: String?,
        playGeneration: Long? = null,
        errorParams: Map<String, Any?>? = null,
    ) {
        try {
            if (!options.isEnabled) return
            synchronized(lock) {
                if (!matchesGeneration(playGeneration)) return
                val current = session ?: return
                // The code is preferred over the message when parsing; a recoverable error is
                // logged and the session stays open.
                val parsed = parseErrorInfo(errorParams, code ?: message)
                if (parsed.recoverable) {
                    current.recordEvent("ERROR", parsed.toMap(recoverable = true))
                    return
                }
                // A fatal error before playback ends the session as ERROR; once playing it is
                // logged as recoverable and the session continues.
                if (!playing) {
                    reportPlayFailed(parsed.errorCode)
                    current.recordEvent("ERROR", parsed.toMap(recoverable = false))
                    endSession("ERROR", parsed.toShortMap())
                } else {
                    current.recordEvent("ERROR", parsed.toMap(recoverable = true))
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onError", e)
        }
    }

    fun onErrorEvent(
        error: DCLiveError,
        playGeneration: Long? = null,
        errorParams: Map<String, Any?>? = null,
    ) {
        try {
            // Maps the error object onto onError, which takes the lock and does the work.
            onError(error.code, error.message, playGeneration, errorParams)
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("LivePlay.onError", e)
        }
    }

    private fun onNetworkError(parsed: LiveQoeFailureFields, errorParams: Map<String, Any?>?, error: Map<String, Any?>) {
        // When the network is reported unavailable, NETWORK_UNAVAILABLE is sent first and the
        // session ends as NETWORK_DOWN instead of ERROR.
        val unavailable = errorParams.isNetworkUnavailable()
        if (unavailable) {
            reportEvent("NETWORK_UNAVAILABLE", pairsToMap("networkAvailable" to false))
        }
        endSession(if (unavailable) "NETWORK_DOWN" else "ERROR", error)
    }

    private fun elapsedSinceStart(first: Boolean): Long {
        // Clamped at 0 so a clock reading taken before startElapsedMs never gives a negative cost.
        val cost = (clock.elapsedRealtime() - startElapsedMs).coerceAtLeast(0L)
        if (first && firstFrameCostMs == null) {
            firstFrameCostMs = cost
        }
        return cost
    }

    /**
     * 媒体流恢复（任一轨道首帧）。
     */
    fun onMediaRecovered(recoveredAtMs: Long = clock.elapsedRealtime(), detail: Map<String, Any?> = emptyMap()) {
        // The callers shown here call it while holding lock. When sessionFields.markConnected
        // yields nothing, no event is sent and reconnect state is left as is.
        val recovery = sessionFields.markConnected(recoveredAtMs) ?: return
        // Closes an open reconnect with RECONNECT_SUCCESS; costMs is measured from the reconnect
        // start, for example 4200 minus 3000 gives 1200.
        if (reconnecting) {
            reconnecting = false
            lastError = null
            val success = LinkedHashMap(detail)
            reconnectStartMs?.let { success["costMs"] = (recoveredAtMs - it).coerceAtLeast(0L) }
            reconnectStartMs = null
            reportEvent("RECONNECT_SUCCESS", success)
        }
        // MEDIA_RECOVERED is sent on each successful mark, whether or not a reconnect was active,
        // using the cost and connection generation from the tracker.
        val fields = LinkedHashMap(detail)
        fields.putAll(pairsToMap("costMs" to recovery.costMs, "connectionGeneration" to recovery.connectionGeneration))
        reportEvent("MEDIA_RECOVERED", fields)
    }

    private fun updateMediaPath(endpoint: QoeMediaEndpoint?) {
        endpoint ?: return
        // An endpoint without an IP is still checked for a path change but never kept for failure
        // events.
        if (!endpoint.remoteIp.isNullOrBlank()) pendingMediaEndpoint = endpoint
        mediaEndpointTracker.updateIfChanged(endpoint)?.let { reportEvent("MEDIA_PATH_CHANGED", it.toParamMap()) }
    }
    /**
     * Buffering time and the count of buffering starts not yet reported, returned by
     * takeBufferingDelta.
     */
    private data class BufferingDelta(val ms: Long = 0L, val count: Int = 0)

    /**
     * Identifies one onStats call: the generation it belongs to and its position in the order of
     * calls.
     */
    private data class LiveStatsWork(val generation: Long, val sequence: Long)

}
