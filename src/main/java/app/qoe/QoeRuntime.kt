/*
 * Holds the QoE runtime state (policy snapshots, upload target, enable flags, user and session
 * ids), which the upload pipeline and session factory read through lambdas on every use rather
 * than keeping copies. Records enter through logRecord, are checked against the released and
 * collection state, and are then handed to the pipeline, while syncPipelineState starts or cancels
 * uploading depending on whether a key and upload target, or an override sender, are present.
 * Policy is built from SdkManager configuration at construction and on each listener callback, and
 * a policy whose effective time is still ahead waits in pendingSnapshot until getCurrentSnapshot
 * promotes it. At construction, sessions left by a previous process are reported as abnormal
 * exits. release must come last, since it rejects new work and cancels the coroutine scope.
 */
package app.qoe

import app.stream.Logger
import app.stream.SdkManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * QoE 的运行时状态都收口在这里。
 * 采集、会话管理和上传逻辑统一从这里读取快照。
 */
internal class QoeRuntime(
    private val host: DCQoEConfig,
    private val runtimeScope: AppInfo,
    private val appKey: String,
    private val sessionIdProvider: () -> String,
    private val clock: TimeSource,
    valueProvider: ValueProvider,
    extraInfoProvider: ExtraInfoProvider = EmptyExtraInfo.INSTANCE,
    private val coroutineScope: CoroutineScope,
    private val enabled: Boolean = true,
    private val offlineMode: Boolean = false,
    signer: Signer = JsonEncoder(),
    parser: Parser = ResponseParser(),
    requestSender: RequestSender? = null,
    errorListener: ErrorListener? = null,
    sessionPolicy: SessionPolicy = NoOpSessionPolicy.INSTANCE,
    private val anrSource: EventSink = NoOpEventSink.INSTANCE,
    private val recordSource: SampleFactory = SampleFactory.SampleFactoryHolder.FACTORY,
    listener: Listener? = null,
    identity: IdentifiedItem? = null,
    private val uploadAllowed: () -> Boolean = { true }
) : Listener, IdentifiedItem, ReportListener {
    private val lock = Any()
    // One counter set serves as the queue's drop reporter, the pipeline's telemetry and this
    // class's own produced and dropped counts, so the summary logged at release covers all three.
    private val dropRecorder = QoeMetrics()
    // Bounded by host.maxCacheEvents, and overflow is reported through dropRecorder.recordDropped.
    private val uploadQueue = FrameSinkRegistry(
        capacity = host.maxCacheEvents,
        reporter = dropRecorder::recordDropped
    )
    // Starts from the default policy, so a snapshot exists before any configuration has arrived.
    private val currentSnapshot = AtomicReference(QoePolicySnapshot.defaultPolicy(host))
    // Holds a policy whose effectiveAtMs was still in the future when it was applied, and is null
    // when nothing is waiting.
    private val pendingSnapshot = AtomicReference<QoePolicySnapshot?>(null)
    // Kept in a field so the same instance is passed at registration in init and at removal in
    // release.
    private val refreshPolicyTask: () -> Unit = { applyPolicySnapshot() }
    // Trimmed here and in updateUploadUrl so that a whitespace-only value counts as blank in the
    // configuration checks.
    private val uploadUrlRef = AtomicReference(host.uploadUrl.trim())
    // A caller-supplied sender replaces the default uploader. The upload value is read from
    // uploadUrlRef on each call, so updateUploadUrl takes effect without rebuilding.
    private val defaultPolicy: RequestSender = requestSender ?: QoeUploader(
        urlProvider = { uploadUrlRef.get() },
        keyProvider = { appKey },
        compressionProvider = { host.gzipEnabled },
        listener = errorListener
    )
    @Volatile
    private var sdkEnabled = host.enabled
    // Volatile so that release on one thread is seen by logRecord, runInScope and updateUploadUrl
    // on others.
    @Volatile
    private var released = false
    @Volatile
    private var userId: String? = null
    @Volatile
    private var sessionId: String? = null
    // When non-null it becomes the transport, and both configuration checks return true regardless
    // of key or URL.
    @Volatile
    private var policyOverride: RequestSender? = null
    // Interval, batch and retry values are lambdas over getCurrentSnapshot, so a newly promoted
    // snapshot changes them without rebuilding the pipeline.
    private val pipeline = QoeUploadPipeline(
        store = uploadQueue,
        scope = coroutineScope,
        clock = clock,
        appInfo = runtimeScope,
        sdkVersion = "2.2.1",
        fallbackIdProvider = sessionIdProvider,
        timeoutMs = host.uploadIntervalMs,
        transportProvider = { policyOverride ?: defaultPolicy },
        encoder = signer,
        parser = parser,
        listener = this,
        uploadEnabled = enabled,
        batchLimit = 20,
        flushIntervalSource = { getCurrentSnapshot().client.uploadIntervalMs },
        batchCountSource = { getCurrentSnapshot().client.batchSize },
        maxAttemptsSource = { getCurrentSnapshot().client.maxAttempts },
        authWindowSource = { getCurrentSnapshot().client.retryWindowMs },
        cooldownSource = { getCurrentSnapshot().client.retryMaxDelayMs },
        pausedSource = NetworkMonitor::networkAvailable,
        onAuthSuspended = SdkManager::resume,
        telemetry = dropRecorder,
        outbox = sessionPolicy
    )
    // Event sink and identity fall back to this runtime when none is passed, and the factory may
    // report only while canUpload holds.
    private val policyController = QoeSessionFactory(
        eventSink = listener ?: this,
        networkMonitor = identity ?: this,
        stateHolder = valueProvider,
        configProvider = extraInfoProvider,
        clock = clock,
        configFactory = { getCurrentSnapshot().quality },
        eventLogger = anrSource,
        sessionUpdater = { delayMs, block ->
            coroutineScope.launch {
                // Runs inside coroutineScope, so delayed session updates stop once release cancels
                // the scope.
                clock.delay(delayMs)
                block()
            }
        },
        isEnabled = { canUpload() },
        modeSupplier = { getCurrentSnapshot().client.reportProfile }
    )

    // Every field above is initialised before this block, so the listener is registered first, the
    // current configuration is applied next, and recovery events already see that policy.
    init {
        SdkManager.addEventListener(refreshPolicyTask)
        applyPolicySnapshot()
        recoverPreviousProcessExits()
    }

    // Reports collection, not upload readiness, so in offline mode an app key alone is enough.
    fun isEnabled(): Boolean = isCollectionEnabled()

    fun getMaxQueueSize(): Long = getCurrentSnapshot().liveJitterMs

    val sampleIntervalMs: Long
        get() = getCurrentSnapshot().client.sampleIntervalMs

    fun summaryDowngradeTimeoutMs(): Long = getCurrentSnapshot().vodCheckpointMs

    // Needs the upload target even in offline mode, so an offline runtime collects while its
    // pipeline stays cancelled.
    private fun isRuntimeReady(): Boolean = sdkEnabled && isUploadConfigured()

    /**
     * 已释放后不再派发任务。
     */
    fun runInScope(block: () -> Unit) {
        if (released) return
        coroutineScope.launch {
            block()
        }
    }

    private fun recoverPreviousProcessExits() {
        val candidates = anrSource.listSessions()
        val tombstone = anrSource.takeLastCrash()
        if (candidates.isEmpty()) return

        // Exit reasons are looked up in a coroutine, so construction does not wait for them.
        coroutineScope.launch {
            // 同一 pid 的会话共用一次退出信息查询。
            val exitCache = HashMap<Int, QoeProcessExit?>()
            candidates.forEach { candidate ->
                val exit = if (candidate.pid > 0) exitCache.getOrPut(candidate.pid) {
                    // runCatching turns a failing lookup into null so the remaining sessions are
                    // still processed.
                    runCatching { recordSource.findExitReason(candidate.pid, candidate.startTs) }.getOrNull()
                } else null
                // A crash is matched only with the same positive pid and a timestamp at or after
                // session start, so pid 4120 started at 1000 with a crash at 900 gets none.
                val crash = tombstone?.takeIf {
                    candidate.pid > 0 &&
                            it.pid == candidate.pid &&
                            it.timestampMs >= candidate.startTs
                }
                val detail = ExitInfoMapper.buildExitInfo(candidate, exit, crash)
                logCrashDetails(candidate.sessionId, detail, exit, crash)

                // 为上一进程遗留的会话补一条异常结束事件。
                val detectedAt = clock.currentTimeMillis()
                // logRecord applies its usual gating, so with collection disabled this event is
                // counted as dropped while the session is still removed afterwards.
                logRecord(
                    QoeRecord(
                        type = EventType.EVENT,
                        sessionId = candidate.sessionId,
                        seq = maxOf(candidate.latestSeq, candidate.reservedThroughSeq) + 1,
                        ts = detectedAt,
                        sessionType = candidate.sessionType,
                        eventType = "PREVIOUS_PROCESS_ABNORMAL_EXIT",
                        fields = LinkedHashMap<String, Any?>().apply {
                            put("sessionStartTs", candidate.startTs)
                            // Clamped to zero when the clock reads earlier than the stored start
                            // time.
                            put("elapsedMs", (detectedAt - candidate.startTs).coerceAtLeast(0L))
                            put("terminationStatus", "ABNORMAL")
                            put("terminationCause", "CLIENT_PROCESS_EXIT")
                            put("terminationSource", "SDK_RECOVERY")
                            // Added last, so any detail key with the same name replaces the fixed
                            // termination fields above.
                            putAll(detail)
                        },
                        immediateTrigger = true
                    )
                )
                // 标记该会话已恢复。
                anrSource.removeSession(candidate.sessionId)
            }
        }
    }

    /**
     * 把退出详情以及崩溃、ANR 栈输出到日志。
     */
    private fun logCrashDetails(sessionId: String, detail: Map<String, Any?>, exit: QoeProcessExit?, crash: CrashReport?) {
        Logger.warn(TAG, ExitInfoMapper.formatSessionLog(sessionId, detail))
        exit?.tombstone?.let { tombstone: QoeTombstone ->
            Logger.warn(TAG, "崩溃现场: ${tombstone.describe()}")
            tombstone.frames.takeIf { it.isNotEmpty() }?.let { frames ->
                Logger.warn(TAG, "崩溃线程栈顶:\n${frames.joinToString("\n")}")
            }
        }
        exit?.anr?.let { anr: QoeAnr ->
            if (anr.mainStack.isNotEmpty() || anr.mainHeader != null) {
                // A null header is left out and a present one comes before the stack lines.
                val mainTrace = listOfNotNull(anr.mainHeader) + anr.mainStack
                Logger.warn(TAG, "ANR 主线程栈:\n${mainTrace.joinToString("\n")}")
            }
            anr.holderStack.takeIf { it.isNotEmpty() }?.let {
                Logger.warn(TAG, "ANR 持锁线程栈:\n${it.joinToString("\n")}")
            }
        }
        // The Java stack is logged only when the mapper classified the exit reason as JAVA_CRASH.
        crash?.takeIf { detail["reason"] == "JAVA_CRASH" }?.let { report ->
            Logger.warn(TAG, "Java 崩溃栈（线程 ${report.threadName ?: "?"}）:\n${report.stackTrace}")
        }
    }

    /**
     * 按当前运行态启动或停止上传管道。
     */
    fun syncPipelineState() {
        if (isRuntimeReady()) {
            pipeline.start()
        } else {
            pipeline.cancelAll()
        }
    }

    fun isSummaryOnly(): Boolean =
        getCurrentSnapshot().client.sampleMode == SampleMode.SUMMARY_ONLY

    internal fun getControllerForTest(): QoeSessionFactory = policyController

    fun updateUploadUrl(uploadUrl: String) {
        if (released) return
        // A blank value cancels the pipeline on the sync below unless an override sender is set.
        uploadUrlRef.set(uploadUrl.trim())
        syncPipelineState()
    }

    fun setUserId(newUserId: String?) {
        userId = newUserId
    }

    fun setSessionId(newSessionId: String?) {
        sessionId = newSessionId
    }

    /**
     * 覆盖默认的上传请求发送器。
     */
    fun setPolicyOverride(sender: RequestSender?) {
        // Passing null restores the default uploader, and the sync is needed because an override
        // alone makes the upload configuration count as present.
        policyOverride = sender
        syncPipelineState()
    }

    override fun getUserId(): String? = userId

    override fun getSessionId(): String? = sessionId

    fun release() {
        // Set first so logRecord, runInScope and updateUploadUrl reject new work while shutdown
        // proceeds.
        released = true
        SdkManager.removeReadyListener(refreshPolicyTask)
        // The pipeline is shut down before the counter summary is logged, and the scope is
        // cancelled last, which also cancels recovery and delayed session jobs still running.
        pipeline.shutdown()
        dropRecorder.logSummary("runtime_release")
        coroutineScope.cancel()
    }

    // Adds the released flag and the caller's uploadAllowed check to the collection check, and is
    // what the session factory uses as its enable test.
    private fun canUpload(): Boolean = !released && isCollectionEnabled() && uploadAllowed()

    /**
     * 采集是否实际开启。
     */
    private fun isCollectionEnabled(): Boolean = sdkEnabled && isCollectionConfigured()

    override fun logRecord(record: QoeRecord) {
        // Counted before any check, so produced equals the released drops, the disabled drops and
        // the records reaching the pipeline.
        dropRecorder.recordProduced()
        if (released) {
            dropRecorder.recordDropped(QoeMetric.RUNTIME_RELEASED)
            Logger.warn(TAG, "reject qoe record after runtime release: sessionId=${record.sessionId}")
            return
        }
        if (!isCollectionEnabled()) {
            dropRecorder.recordDropped(QoeMetric.COLLECTION_DISABLED)
            return
        }
        // 返回非 null 时记下入队数量。
        pipeline.claimPendingCount(record)?.let { enqueuedCount ->
            dropRecorder.recordEnqueued(enqueuedCount)
        }
    }

    /**
     * 待生效快照到达生效时间后切换为当前快照，过期则丢弃；
     * 当前快照失效时回退到默认策略。
     */
    fun getCurrentSnapshot(): QoePolicySnapshot {
        // compareAndSet lets only one caller promote a given pending snapshot: with effective 5000
        // and expiry 9000, a call at 6000 promotes it and a first call at 9500 discards it.
        val now = clock.currentTimeMillis()
        val pending = pendingSnapshot.get()
        if (pending != null) {
            if (pending.quality.isActiveAt(now)) {
                if (pendingSnapshot.compareAndSet(pending, null)) {
                    currentSnapshot.set(pending)
                }
            } else if (now > pending.quality.expiresAtMs) {
                pendingSnapshot.compareAndSet(pending, null)
            }
        }
        val current = currentSnapshot.get()
        // An inactive current snapshot yields the default policy, but currentSnapshot itself is
        // not reset.
        return if (current.quality.isActiveAt(now)) current else QoePolicySnapshot.defaultPolicy(host)
    }

    /**
     * 根据 SdkManager 的配置生成策略快照并应用。
     */
    private fun applyPolicySnapshot() {
        val settings = SdkManager.getConfigParameters()
        QoeCustomFields.updateEnabledFields(settings)
        val policy = if (settings.isEmpty()) {
            // 尚无配置时用兜底快照。
            QoePolicySnapshot.defaultPolicy(host)
        } else {
            // When parsing fails, both current and pending snapshots stay as they were.
            QoePolicySnapshot.parsePolicy(settings, host, clock.currentTimeMillis()) ?: return
        }
        val now = clock.currentTimeMillis()
        // A future policy only replaces the pending one, and the current snapshot stays in force
        // until it becomes active.
        if (policy.quality.effectiveAtMs > now) {
            pendingSnapshot.set(policy)
            return
        }
        // Clearing pending stops an older future policy from later replacing this one.
        pendingSnapshot.set(null)
        val previous = currentSnapshot.getAndSet(policy)
        // Logged only when the new snapshot is not equal to the old one.
        if (previous != policy) {
            val previousInfo = previous.client
            val nextInfo = policy.client
            Logger.info(
                TAG,
                "apply qoe policy snapshot: ${previousInfo.policyVersion} -> ${nextInfo.policyVersion}, " +
                        "sample=${nextInfo.sampleIntervalMs}, upload=${nextInfo.uploadIntervalMs}, " +
                        "batch=${nextInfo.batchSize}, mode=${nextInfo.sampleMode}, " +
                        "retry=${nextInfo.maxAttempts}/${nextInfo.retryWindowMs}/${nextInfo.retryMaxDelayMs}"
            )
        }
    }

    private fun isCollectionConfigured(): Boolean {
        if (policyOverride != null) return true
        // With offlineMode true, key "k" and a blank URL, collection is configured while
        // isUploadConfigured below returns false.
        return appKey.isNotBlank() && (offlineMode || !uploadUrlRef.get().isBlank())
    }

    private fun isUploadConfigured(): Boolean {
        if (policyOverride != null) return true
        return !(uploadUrlRef.get().isBlank() || appKey.isBlank())
    }

    override fun onResponse(update: QoeUploadResponse) {
        checkPolicyVersion(update)
    }

    /**
     * 响应里的策略版本与当前快照不同时刷新配置。
     */
    private fun checkPolicyVersion(update: QoeUploadResponse) {
        val policyVersion = update.policyVersion?.takeIf { it.isNotBlank() }
        if (policyVersion == null) return
        // Reads the stored snapshot directly, so a pending snapshot is not promoted by this
        // comparison.
        val cached = currentSnapshot.get()
        if (policyVersion != cached.client.policyVersion) {
            SdkManager.resume()
        }
    }

    companion object {
        private const val TAG = "QoeRuntime"
    }
}
