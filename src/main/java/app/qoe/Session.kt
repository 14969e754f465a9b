/*
 * Tracks one quality-of-experience session and turns periodic samples, named events and errors
 * into sequenced QoeRecord values that are handed to the reporter, while telling the transport
 * about stage changes, sequence reservations and the session's removal. Samples pass through
 * buildPeriodSnapshot, which scores the window with QoeEvaluator and folds the result into
 * cumulative per-quality time, freeze totals and evidence that later pick the worst quality.
 * Errors are grouped by failure ID in 30-second windows, and their repeat counts are reported
 * later by a scheduled flush, by the next sample, or at end. All output goes through emit, which
 * merges base, environment and codec fields and takes the next sequence number. start should come
 * first and end last; after end, samples and events are dropped.
 */
package app.qoe

import app.stream.Logger
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class Session(
    val sessionId: String,
    private val config: QoeSessionParams,
    private val userId: String?,
    private val roomId: String?,
    private val device: QoeDeviceInfo,
    val startTimeMs: Long,
    private val startedAtElapsedMs: Long,
    private val extraFieldsSource: ExtraInfoProvider,
    private val clock: TimeSource,
    qoeConfig: QoeQualityPolicy,
    private val transport: EventSink,
    private val scheduler: (Long, () -> Unit) -> Unit,
    private val reporter: Listener,
    private val mode: ReportProfile,
    private val mediaTimeSource: CpuTimeSource,
    private val cpuCountSupplier: () -> Int,
) {
    /**
     * In LITE mode an aggregator and a starting CPU-time reading are captured here, and events are
     * filtered before they are reported; otherwise both values stay null.
     */
    private val liteMode = mode == ReportProfile.LITE

    private val liteAggregator: LiteAggregator? = if (liteMode) LiteAggregator() else null
    /**
     * Baseline for computeUtilization; a null reading here makes the end-of-session utilization
     * null.
     */
    private val baseMediaTimeMs: Long? = if (liteMode) mediaTimeSource.cpuTimeMs() else null

    private val sequence = AtomicInteger(0) // 事件序号
    private val ended = AtomicBoolean(false) // 会话是否已结束

    /**
     * Built once at construction from config, device and IDs; every emitted record starts from
     * these values.
     */
    private val baseFields: Map<String, Any?> = buildBaseFields()

    private val codecTracker = CodecState(config.videoCodec, config.audioCodec) // 编解码状态跟踪器

    private val qualityEvaluator = QoeEvaluator(qoeConfig)

    /**
     * Both arrays are indexed by ConnectionQuality ordinal, so each slot holds the active media
     * time and the window count for one quality level.
     */
    private val cumulativeMsByQuality = LongArray(ConnectionQuality.entries.size)
    private val cumulativeCountByQuality = LongArray(ConnectionQuality.entries.size)

    /**
     * Evidence is keyed by quality plus reason; recordEvidence adds to it and
     * addWorstQualityFields picks one entry from it.
     */
    private val evidenceByKey = LinkedHashMap<QualityEvidenceKey, QualityEvidence>()
    private var bufferingMsTotal = 0L
    private var audioFreezeMsTotal = 0L
    private var videoFreezeMsTotal = 0L
    private var worstSeenQuality: ConnectionQuality? = null

    private var startupResult: QualityDecision? = null
    private var startupCostMs: Long? = null
    private var startupQualityTs: Long? = null

    private var sampleWindowStartMs: Long = startTimeMs // 当前采样窗口起始时间
    private var budgetWindowStartMs: Long = startedAtElapsedMs // 频率预算窗口起始时间
    private var budgetCount: Int = 0 // 频率预算窗口内事件计数
    private var errorWindowStartMs: Long = startedAtElapsedMs // 错误上报频率窗口起始时间
    /**
     * Holds at most 4 keys per 60-second window; tryAcquireErrorSlot clears it when the window
     * rolls over.
     */
    private val recentErrorKeys = LinkedHashSet<ErrorKey>() // 错误上报频率窗口内的错误键

    /**
     * At most 32 entries, evicted in insertion order; each key maps to the first error of its open
     * 30-second window.
     */
    private val pendingErrors = LinkedHashMap<ErrorKey, PendingError>() // 待汇总的错误
    private var flushScheduled = false // 是否已调度过错误汇总刷新
    private val lockErrors = Object() // 错误数据锁
    private val lockSamples = Object() // 样本数据锁
    private val lockSequence = Object() // 序号预留锁
    /**
     * Starts at 31, so sequence numbers 0 to 31 are used before the first reservation call to the
     * transport.
     */
    private var reservedThroughSeq = 31 // 已预留至的序号

    private var sessionState = SessionState.STARTUP // 当前会话状态
    private var activeStateReached = false // 是否已进入过稳定状态

    private data class ErrorKey(
        private val eventType: String,
        private val failureId: String,
    )

    private data class PendingError(
        val eventType: String, // 事件类型
        val fields: Map<String, Any?>, // 字段集合
        val windowStartedAt: Long, // 汇总窗口起始时间
        var suppressedCount: Int = 0, // 被汇总抑制的重复次数，0=只上报这一条
    ) {
        /**
         * The first occurrence was already emitted with occurrenceCount 1, so this returns only
         * the repeats, and returns null when there were none.
         */
        fun toEmission(): PendingErrorEmission? {
            if (suppressedCount <= 0) return null
            return PendingErrorEmission(
                eventType = eventType,
                fields = fields,
                occurrenceCount = suppressedCount,
            )
        }
    }

    private data class PendingErrorEmission(
        val eventType: String, // 事件类型
        val fields: Map<String, Any?>, // 字段集合
        val occurrenceCount: Int, // 被汇总抑制的重复次数
    )

    private data class QualityEvidenceKey(
        val quality: ConnectionQuality, // 连接质量
        val reason: MetricKind, // 质量原因
    )

    private data class QualityEvidence(
        var durationMs: Long = 0L, // 累计证据时长（毫秒）
        var count: Long = 0L, // 累计证据次数
        var firstTs: Long, // 第一次发现异常时的会话时间戳（毫秒）
        var lastTs: Long, // 最后一次异常持续到的会话时间戳（毫秒）
        var value: Double? = null, // 质量原因的实际值
        var threshold: Double? = null, // 质量原因的阈值
        var unit: MetricUnit? = null, // 数值单位
    )

    private companion object {
        /**
         * First-frame events both move the state to ACTIVE and feed the startup-quality decision.
         */
        val FirstFrameEvents = setOf("FIRST_VIDEO_FRAME", "FIRST_AUDIO_FRAME")
        val ActiveEvents = FirstFrameEvents + setOf("PUSH_SUCCESS", "JOIN_SUCCESS")
        /**
         * These finalStats keys are not copied into the end summary; their values are merged into
         * the running totals instead.
         */
        val TotalFieldNames = setOf("bufferingMsTotal", "audioFreezeMsTotal", "videoFreezeMsTotal")

        fun Any?.toStringOrEmpty(): String = this?.toString().orEmpty()
    }

    // 采样快照，提交新样本数据
    @Synchronized
    fun submitSample(fields: Map<String, Any?>) {
        // The window start moves to now and the window's quality is counted, so the next sample
        // measures from this moment.
        recordSample(fields, advanceWindow = true, recordQuality = true)
    }

    // 采样快照，提交新样本数据，并将字段集合填充采样快照
    private fun recordSample(fields: Map<String, Any?>, advanceWindow: Boolean, recordQuality: Boolean, isFinalSnapshot: Boolean = false) {
        if (ended.get()) {
            Logger.warn("QoeSession", "ignore sample after session end: sessionId=$sessionId")
            return
        }

        // Pending error repeat counts are emitted before the snapshot, so the PERIOD_REPORT
        // follows them in sequence order.
        flushPendingErrors()

        val snapshotFields = synchronized(lockSamples) { buildPeriodSnapshot(fields, recordQuality, advanceWindow) }

        emit(
            type = EventType.PERIOD_REPORT,
            eventName = null,
            fields = snapshotFields,
            immediate = false,
            skipCodecUpdate = isFinalSnapshot,
        )
    }

    // 采样快照，将字段集合填充采样快照
    private fun buildPeriodSnapshot(fields: Map<String, Any?>, recordQuality: Boolean, advanceWindow: Boolean): MutableMap<String, Any?> {
        val nowElapsed = clock.elapsedRealtime()
        // Session time is wall start plus the monotonic elapsed time, floored so it never goes
        // below the start. Example: startTimeMs 1_000_000, started at elapsed 500, now elapsed
        // 3_500 gives nowMs 1_003_000.
        val nowMs = startTimeMs + (nowElapsed - startedAtElapsedMs).coerceAtLeast(0L)
        val explicitWindowMs = (fields["sampleWindowMs"] as? Number)?.toLong()?.coerceAtLeast(1L)
        // A caller-supplied sampleWindowMs takes priority; otherwise the window runs from the last
        // window start, and is at least 1 ms. Continuing the example with sampleWindowStartMs
        // 1_000_000, windowMs is 3_000 and windowStartTs is 1_000_000.
        val windowMs = explicitWindowMs ?: (nowMs - sampleWindowStartMs).coerceAtLeast(1L)
        val quality = qualityEvaluator.evaluate(fields, windowMs, config.sessionType)

        val snapshotFields = fields.toMutableMap().apply {
            // 移除 sampleWindowMs 字段，写入明确的时间窗口字段
            remove("sampleWindowMs")
            put("windowStartTs", nowMs - windowMs)
            put("windowEndTs", nowMs)
            put("windowDurationMs", windowMs)
            quality.send.quality?.let { put("sendQuality", it.name) }
            put("sendQualityReason", quality.send.reason.name)
            put("sendQualityEligible", quality.send.eligible)
            quality.recv.quality?.let { put("recvQuality", it.name) }
            put("recvQualityReason", quality.recv.reason.name)
            put("recvQualityEligible", quality.recv.eligible)
            quality.windowMode?.let { put("windowQuality", it.name) }
            put("windowQualityReason", quality.windowModeName)
            put("qualityEligible", quality.isWindowAllowed)
            put("qualityExclusionReason", if (quality.isWindowAllowed) "" else quality.windowModeName)
            put("qualityRuleVersion", qualityEvaluator.availabilityVersion)
            put("ruleDegraded", qualityEvaluator.qualityEnabled)
            quality.window.value?.let { put("windowQualityReasonValue", it) }
            quality.window.threshold?.let { put("windowQualityReasonThreshold", it) }
            quality.window.unit?.let { put("windowQualityReasonUnit", it.name) }
        }

        val windowQuality = quality.windowMode
        val mediaTimeMs = MediaTimeUtils.computeActiveMs(fields, windowMs)
        // Only an allowed window with a quality level and positive active media time adds to the
        // cumulative arrays and the evidence; excluded windows still report the running totals
        // below.
        if (recordQuality && quality.isWindowAllowed && windowQuality != null && mediaTimeMs > 0) {
            cumulativeMsByQuality[windowQuality.ordinal] += mediaTimeMs
            cumulativeCountByQuality[windowQuality.ordinal] += 1
            recordEvidence(quality.window, mediaTimeMs, nowMs)
        }
        // Each quality name is lowercased and its first letter capitalized to build the key, so an
        // entry named ABC is written as cumulativeAbcMs and cumulativeAbcCount.
        ConnectionQuality.entries.forEach { item ->
            val normalizedName = item.name.lowercase().replaceFirstChar { it.uppercase() }
            snapshotFields["cumulative${normalizedName}Ms"] = cumulativeMsByQuality[item.ordinal]
            snapshotFields["cumulative${normalizedName}Count"] = cumulativeCountByQuality[item.ordinal]
        }

        if (recordQuality) {
            liteAggregator?.accumulate(fields, windowMs)
        }

        if (recordQuality) {
            // Per-window freeze and buffering values are summed as they come; getLongField turns
            // missing or negative values into 0.
            bufferingMsTotal += getLongField(fields, "bufferingMs")
            audioFreezeMsTotal += getLongField(fields, "audioFreezeMs")
            videoFreezeMsTotal += getLongField(fields, "videoFreezeMs")
        }
        snapshotFields["cumulativeBufferingMs"] = bufferingMsTotal
        snapshotFields["cumulativeAudioFreezeMs"] = audioFreezeMsTotal
        snapshotFields["cumulativeVideoFreezeMs"] = videoFreezeMsTotal

        // Eligibility here is left to the window fields written above, so only the worst and final
        // quality keys are added.
        addWorstQualityFields(snapshotFields, writeSummaryEligibility = false)
        addStartupFields(snapshotFields)

        if (advanceWindow) {
            sampleWindowStartMs = nowMs
        }

        return snapshotFields
    }

    private fun updateState(eventName: String) {
        // Only the listed events change state; any other name returns before the transport is
        // notified.
        val nextState = when (eventName.uppercase(Locale.US)) {
            in ActiveEvents -> SessionState.ACTIVE
            "RECONNECT_START" -> SessionState.RECONNECT
            "RECONNECT_SUCCESS", "MEDIA_RECOVERED" -> if (activeStateReached) SessionState.ACTIVE else SessionState.STARTUP
            else -> return
        }

        if (nextState == SessionState.ACTIVE) {
            activeStateReached = true
        }

        // The transport gets a stage update only when the state really changes, so repeated ACTIVE
        // events cause no calls.
        if (nextState != sessionState) {
            sessionState = nextState
            transport.updateStage(sessionId, nextState)
        }
    }

    private fun maybeRecordStartup(eventName: String, fields: Map<String, Any?>) {
        // Startup quality is recorded once per session and only for session types that
        // isPullSource treats as pull, meaning non-push.
        if (startupResult != null || !isPullSource()) return

        val normalizedEventName = eventName.uppercase(Locale.ROOT)
        if (normalizedEventName != "PLAY_FAILED" && normalizedEventName !in FirstFrameEvents) return

        // startupCostMs wins over costMs, and negative values count as missing, so the evaluator
        // may get null.
        val startupCostMs = getNonNegativeLong(fields, "startupCostMs") ?: getNonNegativeLong(fields, "costMs")
        val decision = qualityEvaluator.firstFrameMetric(
            firstFrameMs = startupCostMs,
            playErrored = normalizedEventName == "PLAY_FAILED",
        )
        if (!decision.eligible) return

        synchronized(lockSamples) {
            // Checked again under the lock so that two callers cannot both record the startup
            // result and its evidence.
            if (startupResult != null) return
            val ts = sessionTimeMs()
            startupResult = decision
            this.startupCostMs = startupCostMs
            startupQualityTs = ts
            // 仅在 startupResult 首次赋值时累计质量证据
            recordEvidence(decision, if (startupCostMs != null) startupCostMs.coerceAtLeast(1L) else 1L, ts)
        }
    }

    private fun isPullSource(): Boolean = when (config.sessionType) {
        SessionType.LIVE_PUSH, SessionType.RTMP_PUSH, SessionType.RTC_PUSH, SessionType.RTC_PUBLISH -> false
        else -> true
    }

    private fun getNonNegativeLong(fields: Map<String, Any?>, key: String): Long? {
        val value = (fields[key] as? Number)?.toLong() ?: return null
        return value.takeIf { it >= 0L }
    }

    private fun recordEvidence(decision: QualityDecision, durationMs: Long, ts: Long) {
        // Decisions without a quality level or not eligible leave the evidence and the worst
        // quality unchanged.
        val quality = decision.quality ?: return
        if (!decision.eligible) return

        val key = QualityEvidenceKey(quality, decision.reason)
        val evidence = evidenceByKey.getOrPut(key) {
            QualityEvidence(
                durationMs = 0L,
                count = 0L,
                firstTs = ts,
                lastTs = ts,
                value = null,
                threshold = null,
                unit = null,
            )
        }
        // Each record adds at least 1 ms, so a zero-length sample still raises the duration and
        // count.
        evidence.durationMs += durationMs.coerceAtLeast(1L)
        evidence.count += 1
        evidence.firstTs = minOf(evidence.firstTs, ts)
        evidence.lastTs = maxOf(evidence.lastTs, ts)
        val currentEvidenceValue = evidence.value
        val decisionValue = decision.value
        if (decisionValue != null) {
            // The evidence keeps the largest value seen, together with the threshold and unit from
            // that same decision.
            val shouldReplace = currentEvidenceValue == null ||
                decisionValue > currentEvidenceValue
            if (shouldReplace) {
                evidence.value = decision.value
                evidence.threshold = decision.threshold
                evidence.unit = decision.unit
            }
        }
        val worst = worstSeenQuality
        // The higher ordinal is kept as the worst quality seen.
        if (worst == null || quality.ordinal > worst.ordinal) worstSeenQuality = quality
    }

    private fun addWorstQualityFields(fields: MutableMap<String, Any?>, writeSummaryEligibility: Boolean = true) {
        // The winner is the highest quality ordinal; ties are broken by longer duration, then
        // higher count, then higher reason priority, then the earliest firstTs, because firstTs is
        // compared in descending order.
        val worst = evidenceByKey.entries.maxWithOrNull(
            compareBy<Map.Entry<QualityEvidenceKey, QualityEvidence>> { it.key.quality.ordinal }
                .thenBy { it.value.durationMs }
                .thenBy { it.value.count }
                .thenBy { it.key.reason.priority }
                .thenByDescending { it.value.firstTs },
        )
        // With no evidence, summaries are marked ineligible with INSUFFICIENT_METRICS, and
        // periodic snapshots get no worst-quality keys.
        if (worst == null) {
            if (writeSummaryEligibility) {
                fields["qualityEligible"] = false
                fields["qualityExclusionReason"] = "INSUFFICIENT_METRICS"
            }
            return
        }
        val key = worst.key
        val evidence = worst.value
        if (writeSummaryEligibility) {
            fields["qualityEligible"] = true
            fields["qualityExclusionReason"] = ""
        }
        fields["worstQuality"] = key.quality.name
        fields["worstQualityReason"] = key.reason.name
        fields["finalQuality"] = key.quality.name
        fields["finalQualityReason"] = key.reason.name
        fields["finalQualityReasonFirstTs"] = evidence.firstTs
        fields["finalQualityReasonLastTs"] = evidence.lastTs
        evidence.value?.let { fields["finalQualityReasonValue"] = it }
        evidence.threshold?.let { fields["finalQualityReasonThreshold"] = it }
        evidence.unit?.let { fields["finalQualityReasonUnit"] = it.name }
    }

    private fun addStartupFields(fields: MutableMap<String, Any?>) {
        // Nothing is added until maybeRecordStartup has stored a decision.
        val decision = startupResult ?: return
        startupCostMs?.let { fields["startupCostMs"] = it }
        decision.quality?.let { fields["startupQuality"] = it.name }
        fields["startupQualityReason"] = decision.reason.name
        fields["startupQualityEligible"] = decision.eligible
        startupQualityTs?.let { fields["startupQualityTs"] = it }
    }

    @Synchronized
    fun flushSample(fields: MutableMap<String, Any?>) {
        // ended is checked again under lockSamples, so a sample that races with end does not
        // change totals after end begins.
        if (ended.get()) return
        synchronized(lockSamples) {
            if (ended.get()) return
            // The sample is folded into totals and evidence without moving the window start.
            buildPeriodSnapshot(fields, recordQuality = true, advanceWindow = false)
        }
    }

    private fun sessionTimeMs(): Long = startTimeMs + (clock.elapsedRealtime() - startedAtElapsedMs).coerceAtLeast(0L)

    // 启动会话，发送会话开始事件
    fun start() {
        emit(EventType.SESSION_START)
    }

    // 结束会话，汇总累计数据并发送会话结束事件
    @Synchronized
    fun end(endReason: String, finalStats: Map<String, Any?>) {
        // compareAndSet lets only the first end call proceed; later calls return at once.
        if (!ended.compareAndSet(false, true)) return
        // all = true removes every pending error after its repeats are emitted, since no scheduled
        // flush will run after end.
        flushPendingErrors(all = true)

        val endFields = synchronized(lockSamples) {
            // Duration comes from monotonic time only, floored at 0.
            val durationMs = (clock.elapsedRealtime() - startedAtElapsedMs).coerceAtLeast(0L)
            val summaryFields = linkedMapOf<String, Any?>(
                "durationMs" to durationMs,
                "endReason" to endReason,
            )
            ConnectionQuality.entries.forEach { item ->
                val normalizedName = item.name.lowercase().replaceFirstChar { it.uppercase() }
                summaryFields["cumulative${normalizedName}Ms"] = cumulativeMsByQuality[item.ordinal]
                summaryFields["cumulative${normalizedName}Count"] = cumulativeCountByQuality[item.ordinal]
            }
            summaryFields["qualityRuleVersion"] = qualityEvaluator.availabilityVersion
            summaryFields["ruleDegraded"] = qualityEvaluator.qualityEnabled
            // Each total takes the larger of the session's own sum and either final-stats key, so
            // a lower external figure never reduces it.
            bufferingMsTotal = maxOf(bufferingMsTotal, maxOf(getLongField(finalStats, "cumulativeBufferingMs"), getLongField(finalStats, "bufferingMsTotal")))
            audioFreezeMsTotal = maxOf(audioFreezeMsTotal, maxOf(getLongField(finalStats, "cumulativeAudioFreezeMs"), getLongField(finalStats, "audioFreezeMsTotal")))
            videoFreezeMsTotal = maxOf(videoFreezeMsTotal, maxOf(getLongField(finalStats, "cumulativeVideoFreezeMs"), getLongField(finalStats, "videoFreezeMsTotal")))
            // Any other finalStats key overwrites the summary fields set above with the same name;
            // the cumulative keys written next are set after this copy.
            finalStats.forEach { (key, value) ->
                if (key !in TotalFieldNames) {
                    summaryFields[key] = value
                }
            }
            summaryFields["cumulativeBufferingMs"] = bufferingMsTotal
            summaryFields["cumulativeAudioFreezeMs"] = audioFreezeMsTotal
            summaryFields["cumulativeVideoFreezeMs"] = videoFreezeMsTotal
            addWorstQualityFields(summaryFields)
            addStartupFields(summaryFields)
            if (liteMode) {
                // Utilization may be null (see computeUtilization), which is passed on to the
                // aggregator as is.
                liteAggregator?.fillSnapshot(summaryFields, computeUtilization(durationMs))
            }
            summaryFields["summaryCompleteness"] = "COMPLETE"
            summaryFields
        }

        emit(
            type = EventType.SESSION_END,
            eventName = null,
            fields = endFields,
            immediate = false,
            skipCodecUpdate = false,
        )
        // The transport forgets the session only after the SESSION_END record has been logged.
        transport.removeSession(sessionId)
    }

    // 事件，发送事件
    @Synchronized
    fun recordEvent(eventName: String, fields: Map<String, Any?>) {
        if (ended.get()) {
            Logger.warn("QoeSession", "ignore event after session end: sessionId=$sessionId")
            return
        }
        // Any casing of ERROR goes to error grouping and skips startup, state and the LITE filter.
        if (eventName.equals("ERROR", ignoreCase = true)) {
            handleError(eventName, fields)
            return
        }
        maybeRecordStartup(eventName, fields)
        updateState(eventName)
        // Startup and state are updated before the LITE filter, so events that are not reported
        // still drive them.
        if (liteMode && !QoeEventFilter.isEventReportable(config.sessionType, eventName)) return

        val eventFields = fields.toMutableMap().also(::addStartupFields)
        // Signal events are never immediate and do not use the budget; the others take one of the
        // 4 immediate slots per 60 seconds.
        val immediate = when (eventName) {
            in QoeCustomFields.signalEvents -> false
            else -> allowEvent()
        }
        emit(
            type = EventType.EVENT,
            eventName = eventName,
            fields = eventFields,
            immediate = immediate,
            skipCodecUpdate = false,
        )
    }

    // 错误，重要错误记录，进行窗口回捞汇总和频控
    private fun handleError(eventName: String, fields: Map<String, Any?>) {
        val now = clock.elapsedRealtime()
        // failureId is preferred over failure_id, and blank values count as missing.
        val failureId = ((fields["failureId"] as? String)?.takeIf { it.isNotBlank() }
            ?: (fields["failure_id"] as? String)?.takeIf { it.isNotBlank() })
        val key = if (failureId != null) ErrorKey(eventName.uppercase(Locale.ROOT), failureId) else null
        if (key == null) {
            // fallback：无故障ID时按 errorCode 签名单独做频控去重（短期内的重复）
            val missingKey = ErrorKey(eventName.uppercase(Locale.ROOT), "<missing>-${errorCodeSignature(fields)}")
            val immediate = tryAcquireErrorSlot(missingKey, now)
            emit(
                type = EventType.EVENT,
                eventName = eventName,
                fields = fields + ("occurrenceCount" to 1),
                immediate = immediate,
                skipCodecUpdate = false,
            )
            return
        }
        val pendingToEmit = mutableListOf<PendingErrorEmission>()
        val immediate = synchronized(lockErrors) {
            val pending = pendingErrors[key]
            // A repeat within 30 seconds of the group's first error is only counted, and the
            // return leaves handleError, so nothing is emitted for it now.
            if (pending != null && (now - pending.windowStartedAt) < 30_000L) {
                pending.suppressedCount = (pending.suppressedCount + 1).coerceAtMost(Int.MAX_VALUE)
                // 本次被悄悄汇总，下次 flush（窗口到期或新事件来得更晚时）再补上报条数
                return
            }
            // An expired group for this key first releases its repeat count, and then a new group
            // starts with this error.
            pending?.toEmission()?.let(pendingToEmit::add)
            pendingErrors.remove(key)
            // At 32 groups, the oldest inserted group is reported and removed to make room.
            if (!pendingErrors.containsKey(key) && pendingErrors.size >= 32) {
                val oldest = pendingErrors.entries.iterator().next()
                oldest.value.toEmission()?.let(pendingToEmit::add)
                pendingErrors.remove(oldest.key)
            }
            pendingErrors[key] = PendingError(eventType = eventName, fields = LinkedHashMap(fields), windowStartedAt = now)
            // Starts a timer only if none is pending, timed to the earliest window expiry.
            scheduleFlush(now)
            // 仅在新开暂存时走频控配额，重复被记录为 suppressedCount 时不消耗配额、不算入频控
            tryAcquireErrorSlot(key, now)
        }
        // Released repeat counts are emitted before the new error, outside lockErrors.
        pendingToEmit.forEach(::emitPendingError)
        emit(
            type = EventType.EVENT,
            eventName = eventName,
            fields = fields + ("occurrenceCount" to 1),
            immediate = immediate,
            skipCodecUpdate = false,
        )
    }

    private fun tryAcquireErrorSlot(key: ErrorKey, now: Long): Boolean {
        synchronized(lockErrors) {
            // The window is fixed, not sliding: the first call 60 seconds or more after the window
            // start resets it and clears all keys.
            if (now - errorWindowStartMs >= 60_000L) {
                errorWindowStartMs = now
                recentErrorKeys.clear()
            }
            // The same key is immediate only once per window, and at most 4 different keys are
            // immediate per window.
            if (key in recentErrorKeys) return false
            if (recentErrorKeys.size >= 4) return false
            recentErrorKeys.add(key)
            return true
        }
    }

    private fun errorCodeSignature(fields: Map<String, Any?>): String {
        // Null codes become empty strings, so the signature always has three slots separated by a
        // pipe.
        return listOf(fields["errorCode"], fields["rootErrorCode"], fields["code"]).joinToString(separator = "|") { it.toStringOrEmpty() }
    }

    private fun emitPendingError(emission: PendingErrorEmission) {
        emit(
            type = EventType.EVENT,
            eventName = emission.eventType,
            fields = emission.fields + ("occurrenceCount" to emission.occurrenceCount),
            immediate = false,
            skipCodecUpdate = false,
        )
    }

    private fun scheduleFlush(now: Long) {
        if (flushScheduled) return
        // Only one timer is pending at a time, aimed at the earliest window end. Example: oldest
        // windowStartedAt 10_000 and now 25_000 give a delay of 15_000 ms, and at least 1 ms.
        val next = pendingErrors.values.minOfOrNull { it.windowStartedAt + 30_000L } ?: return
        flushScheduled = true
        scheduler((next - now).coerceAtLeast(1L)) {
            flushDueErrors()
        }
    }

    private fun flushDueErrors() {
        val now = clock.elapsedRealtime()
        synchronized(lockErrors) {
            // The flag is cleared first so the scheduleFlush call below can arm the next timer for
            // groups that are still open.
            flushScheduled = false
            // After end, a late timer does nothing; end has already emitted and cleared every
            // group.
            if (ended.get()) return
            val pendingToEmit = mutableListOf<PendingErrorEmission>()
            val iterator = pendingErrors.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Only groups whose 30-second window has passed are removed; younger groups stay
                // and keep counting repeats.
                if (now - entry.value.windowStartedAt >= 30_000L) {
                    entry.value.toEmission()?.let(pendingToEmit::add)
                    iterator.remove()
                }
            }
            scheduleFlush(now)
            pendingToEmit.forEach(::emitPendingError)
        }
    }

    private fun flushPendingErrors(all: Boolean = false) {
        val now = clock.elapsedRealtime()
        val pendingToEmit = synchronized(lockErrors) {
            val result = mutableListOf<PendingErrorEmission>()
            val iterator = pendingErrors.entries.iterator()
            while (iterator.hasNext()) {
                val pending = iterator.next().value
                pending.toEmission()?.let(result::add)
                // 汇总条数一旦交给本次上报，立刻清零，保证后续重新计数（窗口回捞/会话结束兜底）不会重复报同一批
                pending.suppressedCount = 0
                // Without all, only expired groups are removed; open groups go on suppressing
                // repeats until their window ends.
                if (all || now - pending.windowStartedAt >= 30_000L) {
                    iterator.remove()
                }
            }
            result
        }
        pendingToEmit.forEach(::emitPendingError)
    }

    private fun allowEvent(): Boolean {
        val now = clock.elapsedRealtime()
        // Fixed 60-second budget window, reset by the first call after it expires; up to 4 calls
        // per window return true.
        if (now - budgetWindowStartMs >= 60_000L) {
            budgetWindowStartMs = now
            budgetCount = 0
        }
        if (budgetCount >= 4) return false
        budgetCount += 1
        return true
    }

    private fun emit(
        type: EventType,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        immediate: Boolean = false,
        skipCodecUpdate: Boolean = false,
    ) {
        // One elapsed reading serves both the record timestamp and the elapsedMs field, so the two
        // always agree.
        val elapsedMs = (clock.elapsedRealtime() - startedAtElapsedMs).coerceAtLeast(0L)
        val mergedFields = buildEventFields(fields, applyCodecState = !skipCodecUpdate).toMutableMap()
        val outputFields = if (liteMode) {
            // In LITE mode the filtered map replaces the merged fields, and elapsedMs is not
            // added.
            QoeEventFilter.filterReportParams(type, mergedFields)
        } else {
            // 非 LITE 模式下每条事件带从会话起点到事件发生时刻的毫秒数
            mergedFields["elapsedMs"] = elapsedMs
            mergedFields
        }
        val record = QoeRecord(
            type = type,
            sessionId = sessionId,
            seq = nextSequence(),
            ts = startTimeMs + elapsedMs,
            sessionType = config.sessionType,
            eventType = eventName,
            fields = outputFields,
            immediateTrigger = immediate,
        )
        reporter.logRecord(record)
        // The transport learns the latest sequence after the reporter has the record.
        transport.updateLatestSeq(sessionId, record.seq)
    }

    // 事件字段填充，填充固定字段和环境字段，
    // 事件字段里的编解码信息交由编解码状态跟踪器处理
    private fun buildEventFields(fields: Map<String, Any?>, applyCodecState: Boolean): Map<String, Any?> {
        val environmentFields = extraFieldsSource.build()
        val merged = LinkedHashMap<String, Any?>(baseFields.size + environmentFields.size + fields.size)
        // Later maps override earlier ones: caller fields win over environment fields, which win
        // over base fields.
        merged.putAll(baseFields)
        merged.putAll(environmentFields)
        merged.putAll(fields)
        // When the codec update is skipped, the tracker is left unchanged and the base codec
        // values are removed unless the caller supplied their own.
        if (!applyCodecState) {
            if ("videoCodec" !in fields) merged.remove("videoCodec")
            if ("audioCodec" !in fields) merged.remove("audioCodec")
            return merged
        }
        val newVideoCodec = fields["videoCodec"] as? String
        val newAudioCodec = fields["audioCodec"] as? String
        // Non-string codec values are passed as null; the tracker then writes its current codec
        // fields over the merged ones.
        codecTracker.update(newVideoCodec, newAudioCodec)
        codecTracker.putInto(merged)
        return merged
    }

    private fun nextSequence(): Int {
        synchronized(lockSequence) {
            val current = sequence.get()
            // Reservations come in blocks of 32. When number 32 is about to be issued, the
            // reservation moves to 63 and the transport is told before 32 is returned.
            if (current > reservedThroughSeq) {
                reservedThroughSeq = current + 31
                transport.reserveThroughSeq(sessionId, reservedThroughSeq)
            }
            return sequence.getAndIncrement()
        }
    }

    // 获取Long值，如果为空或负数，返回0
    private fun getLongField(fields: Map<String, Any?>, key: String): Long {
        val value = fields[key] as? Number ?: return 0L
        return value.toLong().coerceAtLeast(0L)
    }

    // 计算CPU利用率：(CPU消耗 / (墙钟 × 核数)) × 100。
    // 墙钟不足1秒、基准读取或当前读取不可用时返回null。
    private fun computeUtilization(wallMs: Long): Double? {
        val base = baseMediaTimeMs ?: return null
        val now = mediaTimeSource.cpuTimeMs() ?: return null
        if (wallMs < 1000L || now < base) return null
        // Example: base 1_000 and now 5_000 CPU ms over 10_000 wall ms on 4 cores give 4_000 × 100
        // / 40_000 = 10.0.
        val cpuMs = now - base
        // A core count below 1 is treated as 1, so the division never uses zero cores.
        val cores = cpuCountSupplier().coerceAtLeast(1)
        return cpuMs * 100.0 / (wallMs.toDouble() * cores)
    }

    // 构建基础字段
    private fun buildBaseFields(): Map<String, Any?> = mapOf(
        "snapshotSchemaVersion" to 1,
        "protocol" to config.protocol,
        "role" to config.role,
        "callType" to config.callType,
        "roomId" to roomId,
        "userId" to userId,
        "streamId" to config.streamId,
        "businessVhost" to config.businessVhost,
        "mediaHost" to config.mediaHost,
        "targetVideoFps" to config.targetVideoFps,
        "targetVideoBitrateKbps" to config.targetVideoBitrateKbps,
        "targetVideoWidth" to config.targetVideoWidth,
        "targetVideoHeight" to config.targetVideoHeight,
        "targetAudioBitrateKbps" to config.targetAudioBitrateKbps,
        "videoCodec" to config.videoCodec,
        "audioCodec" to config.audioCodec,
        "videoDecodeStrategy" to config.videoDecodeStrategy,
        "deviceModel" to device.deviceModel,
        "deviceType" to device.deviceType,
        "osVersion" to device.osVersion,
        "cpuModel" to device.cpuModel,
        "gpuModel" to device.gpuModel,
        "networkType" to config.networkType.name,
        "sessionStartTs" to startTimeMs,
    )
}
