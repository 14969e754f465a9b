/*
 * Fetches a remote player and SDK configuration over HTTP, keeps the latest snapshot in an atomic
 * reference, saves it to a cache keyed by install id, and tracks a log-persistence state next to
 * it. The public schedule methods post work to the scheduler. fetch builds the URL and headers and
 * starts a request whose callback posts onFetchResult back to the scheduler. That method drops
 * stale replies by comparing the captured sequence, endpoint epoch and endpoint, then routes to
 * retry with backoff or to validation, caching, log-policy application and listener notification.
 * An endpoint must be set through setEndpoint before any fetch proceeds, and the plain var fields
 * are changed inside scheduler tasks on these paths.
 */
package app.stream

import android.util.Log
import app.qoe.QoeCustomFields
import app.qoe.QoePolicySnapshot
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * 远程 SDK 配置客户端：拉取、缓存并应用 runtime / qoeSample 配置，并维护日志持久化状态。
 *
 * 调用约定：
 * - [setEndpoint] / [scheduleInstallIdRefresh] / [scheduleFetch] / [scheduleRefetchOrDefer]
 *   切入 [scheduler] 异步执行。
 * - 监听通过 dispatcher 派发。
 */
internal class ConfigClient(
    private val scheduler: Scheduler,
    private val cache: TextReader?,
    private val httpClient: TaskFactory,
    private val installIdProvider: () -> String,
    private val headersProvider: () -> Pair<String, Map<String, String>>,
    private val deviceId: String,
    private val cpuModel: String,
    private val osVersion: String,
    private val sdkVersion: String,
    private val dispatcher: (() -> Unit) -> Unit,
    private val appPackage: String = "",
    /** X-QoE-Key 请求头的值；空 = 不附加。 */
    private val qoeKey: String = "",
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    /** 日志持久化状态存储；null = 不持久化。 */
    private val logStateStore: DataSource? = null,
    private val reportProvider: (String, String) -> LogReceipt? = { _, _ -> null },
    private val deviceInfoProvider: () -> Pair<String, Long>? = { null },
) {
    // Starts at defaults; readers get the current snapshot without locking, and loadCache and
    // applyResponse replace it whole.
    private val snapshot = AtomicReference(PlayerConfig.defaults())
    // Notified only when runtime or qoeSample differs from the previous snapshot, unlike
    // applyListeners.
    private val updateListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * 已应用配置快照监听：与 [updateListeners]（仅 diff 时派发）不同，每次成功应用都会触发。
     */
    private val applyListeners = CopyOnWriteArrayList<(PlayerConfig) -> Unit>()

    /** 配置周期号：endpoint 切换或 installId 变化时递增。 */
    private var epoch = 0L

    /** endpoint 切换时递增，用于丢弃旧 endpoint 的响应与定时任务。 */
    private var endpointEpoch = 0L

    /** 当前 endpoint；null = 未设置。 */
    @Volatile
    private var endpoint: String? = null

    /** 请求序号：每次发起拉取递增。 */
    private var sequence = 0L

    /** 当前进行中请求的序号。 */
    private var activeRequestId: Long? = null
    // Set in fetch and cleared by onFetchResult for the active request or by onFetchAbort; while
    // it is true, every fetch call returns at once, forced or not.
    private var inFlight = false

    /** 请求进行中收到强制刷新：结束后重新拉取。 */
    private var fetchPending = false
    // Handle of the current HTTP request, cancelled by resetTransientState when the endpoint or
    // install id changes.
    private var requestHandle: Cancellable? = null
    // Pending backoff retry timer; at most one exists, since scheduleRetry cancels the previous
    // one.
    private var retryHandle: Cancellable? = null
    // Pending periodic refresh timer; a non-null value makes scheduleRefresh a no-op, so only one
    // refresh is queued at a time.
    private var refreshHandle: Cancellable? = null
    // Backoff step, capped at RETRY_MAX_COUNT, reset to 0 after a successful apply and by
    // resetTransientState.
    private var retryCount = 0
    // clock() value of the last successful network apply, used with hasSnapshot to throttle
    // non-forced fetches.
    private var lastFetchAt: Long = 0L
    // Set only by a network apply, so a snapshot restored by loadCache never suppresses the first
    // fetch.
    private var hasSnapshot = false

    /** 日志状态序号：每次更新日志状态递增。 */
    private var logSequence = 0L

    /** 当前生效的日志持久化状态。 */
    private val logState = AtomicReference(EffectiveLogPersist.DEFAULT)

    /** 日志状态每次更新后通知。 */
    private val persistListeners = CopyOnWriteArrayList<() -> Unit>()

    companion object {
        // --- 日志中压缩空白 ---
        private val WHITESPACE = """\s+""".toRegex()

        // --- 失败重试间隔 2^(n-1)*4s，上限 5 分钟 ---
        private const val RETRY_BASE_MS = 4_000L
        // With retryCount n the delay is 4000 * 2^(n-1) ms: n=1 gives 4 s, n=7 gives 256 s, and
        // n=8 would give 512 s but is capped to 300 s.
        private const val RETRY_MAX_MS = 300_000L
        // Capping the count keeps the shift at most 9 bits, so the product (at most 2,048,000 ms)
        // cannot overflow before the cap applies.
        private const val RETRY_MAX_COUNT = 10

        // --- 定时刷新间隔 240000 + 0~120000 ms ---
        private const val REFRESH_BASE_MS = 240_000L
        // Refresh delay is drawn uniformly from 240000 to 360000 ms inclusive.
        private const val REFRESH_JITTER_MS = 120_000L

        // Stored in PlayerConfig.source; loadCache checks for SOURCE_CACHE to decide whether the
        // cached log state may seed restoreLogState.
        private const val SOURCE_NETWORK = "network"
        private const val SOURCE_CACHE = "cache"
    }

    // Returns true only when forceSoftwareDecoder is exactly true; null or false both give false.
    fun isEnabled(): Boolean = snapshot.get().headerSet.forceSoftwareDecoder == true

    fun getSnapshot(): PlayerConfig = snapshot.get()

    internal fun getEffectiveLog(): EffectiveLogPersist = logState.get()

    // Holds the normalized endpoint, with whitespace and trailing slashes removed, or null before
    // setEndpoint.
    fun getControlPlaneBase(): String? = endpoint

    // Calls the provider on every access and caches nothing.
    fun getInstallId(): String = installIdProvider()

    private fun logSnapshotChunked(prefix: String, cfg: PlayerConfig) {
        // Returns before building the JSON summary when verbose logging is off, so a disabled log
        // costs nothing.
        if (!Logger.INSTANCE.isLoggable(Log.VERBOSE)) return
        // 按 3K 分段输出。
        val json = ConfigLogFormat.formatQoeSummary(cfg)
        val chunks = ConfigLogFormat.splitUtf8Chunks(json, 3 * 1024)
        // A single chunk is logged without a part label; if the summary splits into three chunks,
        // the lines carry part=1/3, part=2/3 and part=3/3.
        if (chunks.size == 1) {
            Logger.info("SDKConfig", "$prefix ${chunks[0]}")
            return
        }
        chunks.forEachIndexed { i, c ->
            Logger.info("SDKConfig", "$prefix part=${i + 1}/${chunks.size} $c")
        }
    }

    // Bumps logSequence, stamps the current epoch and publishes the new state before persisting,
    // so in-memory state is updated even when the write fails. Listeners run synchronously on the
    // calling thread, not through the dispatcher.
    private fun setLogState(
        effective: LogEffective,
        level: LogLevel,
        installId: String,
        endpoint: String,
        shouldPersist: Boolean,
    ) {
        logSequence += 1
        val current = EffectiveLogPersist(effective, level, installId, endpoint, epoch, logSequence)
        logState.set(current)
        // UNSET is never written to the store, even when shouldPersist is true.
        if (shouldPersist && effective != LogEffective.UNSET) {
            val ok = runCatching {
                // With no store the elvis yields true, so the call counts as saved; an exception
                // thrown by write counts as not saved.
                logStateStore?.write(LogPersistRecord(installId, endpoint, effective, level))
                    ?: true
            }.getOrDefault(false)
            if (!ok) Logger.warn("SDKConfig", "log persist state not saved (effective in memory only)")
        }
        if (Logger.INSTANCE.isLoggable(Log.VERBOSE)) {
            val label = level.label
            Logger.info("SDKConfig", "log persist effective=$effective level=$label seq=$logSequence epoch=$epoch")
        }
        for (listener in persistListeners) {
            runCatching { listener() }
                .onFailure { Logger.warn("SDKConfig", "log persist listener failed: ${it.message}") }
        }
    }

    /**
     * 按 installId / endpoint 恢复日志持久化状态：
     * 存储记录与两者一致则沿用；有记录但不一致则置为 UNSET；无记录时按 [initial] 决定。
     */
    fun restoreLogState(installId: String, endpoint: String, initial: LogPersistState?) {
        // Blank identifiers skip the store entirely and give UNSET at INFO level, not persisted.
        if (installId.isBlank() || endpoint.isBlank()) {
            setLogState(LogEffective.UNSET, LogLevel.INFO, installId, endpoint, false)
            return
        }
        // Read failures are swallowed: a failing exists() counts as false, and a failing read()
        // counts as no record.
        val exists = runCatching { logStateStore?.exists() }.getOrNull() == true
        val v = runCatching { logStateStore?.read() }.getOrNull()
        // A matching record is reused as-is and not written again.
        if (v != null && v.installId == installId && v.controlPlane == endpoint) {
            setLogState(v.state, v.level, installId, endpoint, false)
            return
        }
        // A record that exists but belongs to another install id or endpoint, or cannot be read,
        // yields UNSET instead of falling back to initial.
        if (exists) {
            setLogState(LogEffective.UNSET, LogLevel.INFO, installId, endpoint, false)
            return
        }
        // Only explicit On or Off initial states are persisted; a null initial gives UNSET at
        // INFO.
        val level = initial?.level ?: LogLevel.INFO
        when (initial) {
            is LogPersistState.On ->
                setLogState(LogEffective.ON, level, installId, endpoint, true)

            is LogPersistState.Off ->
                setLogState(LogEffective.OFF, level, installId, endpoint, true)

            else ->
                setLogState(LogEffective.UNSET, level, installId, endpoint, false)
        }
    }

    fun addPersistListener(listener: () -> Unit) {
        // addIfAbsent compares by equals, so registering the same listener instance twice keeps a
        // single entry.
        persistListeners.addIfAbsent(listener)
    }

    fun addApplyListener(listener: (PlayerConfig) -> Unit) {
        applyListeners.addIfAbsent(listener)
    }

    fun addUpdateListener(listener: () -> Unit) {
        updateListeners.addIfAbsent(listener)
    }

    fun removeUpdateListener(listener: () -> Unit) {
        updateListeners.remove(listener)
    }

    /**
     * 从缓存恢复配置快照（仅当缓存的 installId 与当前一致），并恢复日志状态。
     */
    fun loadCache() {
        // Stays at defaults when there is no cache, the install id does not match, or parsing
        // fails.
        var config = PlayerConfig.defaults()
        runCatching {
            val raw = cache?.read() ?: return@runCatching
            val root = JSONObject(raw)
            val cachedInstall = root.opt("installId") as? String
            val currentInstall = installIdProvider()
            // An empty current install id also rejects the cache, even if the cached value is
            // empty too.
            if (cachedInstall != currentInstall || currentInstall.isEmpty()) {
                Logger.info("SDKConfig", "config cache installId mismatch, not used")
                return@runCatching
            }
            val updatedAt = root.opt("updatedAt") as? String
            // Recorded in origin so the check below can tell whether the cache was written for the
            // current endpoint.
            val cachedEndpoint = (root.opt("endpoint") as? String).orEmpty()
            config = PlayerConfig(
                updatedAt = updatedAt,
                runtime = JsonMapper.toMap(root.optJSONObject("runtime")),
                qoeSample = JsonMapper.toMap(root.optJSONObject("qoeSample")),
                source = SOURCE_CACHE,
                origin = DcConfigOrigin(currentInstall, cachedEndpoint, endpointEpoch, epoch),
                persistState = LogPersistState.parse(JsonMapper.toMap(root.optJSONObject("runtime"))),
            )
            logSnapshotChunked("config applied updatedAt=${config.updatedAt ?: "-"} source=cache", config)
        }.onFailure {
            Logger.warn("SDKConfig", "config cache read failed (treat as no cache): ${it.message}")
            // Any exception, including one thrown after config was built, resets the result to
            // defaults.
            config = PlayerConfig.defaults()
        }
        // Replaces the snapshot unconditionally: on an endpoint switch with no usable cache, the
        // previous network snapshot becomes defaults.
        val previous = snapshot.getAndSet(config)
        // 只有缓存快照且其 endpoint 与当前一致时，才用其日志状态作为初始值。
        val initial =
            if (config.source == SOURCE_CACHE && config.origin?.controlPlaneBase == (endpoint ?: "")) {
                config.persistState
            } else {
                null
            }
        // The cached log state is used only if the cache was actually loaded and its endpoint
        // equals the current one, or the empty string when no endpoint is set.
        restoreLogState(
            installIdProvider(),
            endpoint ?: "",
            initial,
        )
        // Update listeners fire only on a change in content; apply listeners fire on every load.
        if (previous.runtime != config.runtime || previous.qoeSample != config.qoeSample) {
            dispatchUpdated()
        }
        dispatchApplied(config)
    }

    /** 切换 endpoint 并拉取配置。 */
    fun setEndpoint(endpoint: String) {
        // apply is a no-op for an unchanged endpoint, so calling this again with the same value
        // just makes a fetch attempt that may be throttled.
        scheduler.execute {
            apply(normalizeEndpoint(endpoint))
            fetch(force = false)
        }
    }

    /** 异步拉取配置。 */
    fun scheduleFetch() {
        scheduler.execute {
            fetch(force = false)
        }
    }

    /** installId 变化：重置状态并重新拉取。 */
    fun scheduleInstallIdRefresh() {
        scheduler.execute {
            Logger.info("SDKConfig", "config installId changed, refetch")
            // Cancels the in-flight request and clears hasSnapshot, so the fetch below skips the
            // throttle and any late reply fails the activeRequestId check.
            resetTransientState()
            epoch += 1
            // Passes null as initial, so unless the store holds a matching record the state
            // becomes UNSET.
            restoreLogState(installIdProvider(), endpoint ?: "", null)
            fetch(force = false)
        }
    }

    /** 请求进行中则标记待刷新，结束后强制重拉；否则立即强制拉取。 */
    fun scheduleRefetchOrDefer() {
        scheduler.execute {
            // A forced fetch cannot start while a request is in flight; the flag makes
            // onFetchResult start one when the current request ends.
            if (inFlight) {
                fetchPending = true
            } else {
                fetch(force = true)
            }
        }
    }

    private fun apply(endpoint: String?) {
        // Normalization maps blank input to null, so setting an empty endpoint after a real one
        // clears it and goes through the full reset.
        if (this.endpoint == endpoint) return
        Logger.info("SDKConfig", "config endpoint ${this.endpoint ?: "(unset)"} -> ${endpoint ?: "(unset)"}")
        this.endpoint = endpoint
        // Both epochs advance, so responses and timers captured under the old endpoint are
        // discarded.
        endpointEpoch += 1
        epoch += 1
        resetTransientState()
        // Runs after the reset so the cache can seed log state for the new endpoint.
        loadCache()
    }

    private fun fetch(force: Boolean = false) {
        if (inFlight) return
        // A non-forced call within REFRESH_BASE_MS of the last success only makes sure a refresh
        // timer exists; for example, lastFetchAt=1000 and clock()=100000 give 99000 < 240000, so
        // the call is skipped.
        if (!force && hasSnapshot && clock() - lastFetchAt < REFRESH_BASE_MS) {
            scheduleRefresh(endpointEpoch)
            return
        }
        val installId = installIdProvider()
        // Returns without scheduling a retry or refresh, so nothing runs again until another call
        // arrives.
        if (installId.isBlank()) {
            Logger.error("SDKConfig", "config fetch aborted: blank installId")
            return
        }
        val endpoint = this.endpoint ?: run {
            Logger.info("SDKConfig", "config endpoint not ready, skip fetch")
            return
        }
        // Cancels both timers so the request being built is the only thing driving the next fetch.
        refreshHandle?.cancel()
        refreshHandle = null
        retryHandle?.cancel()
        retryHandle = null

        // Provider exceptions become null, and the URL is then built with an empty reference, null
        // files, an empty string and null.
        val published = runCatching { reportProvider(installId, endpoint) }.getOrNull()
        val base = runCatching { deviceInfoProvider() }.getOrNull()
        val reference = published?.state?.wireName.orEmpty()
        val files = published?.files
        // A null URL stops the fetch with no retry; the error is logged only when INFO logging is
        // enabled.
        val url = SdkManager.buildConfigUrl(
            endpoint,
            installId,
            deviceId, osVersion, cpuModel, "android", sdkVersion, appPackage,
            reference,
            files,
            base?.first.orEmpty(),
            base?.second,
        ) ?: run {
            if (Logger.INSTANCE.isLoggable(Log.INFO)) {
                Logger.error("SDKConfig", "config endpoint unusable: $endpoint")
            }
            return
        }
        // The first value is a request id used only in log lines; the second is the header map.
        val (requestId, headers) = headersProvider()
        val finalHeaders =
            if (qoeKey.isNotEmpty()) headers + ("X-QoE-Key" to qoeKey) else headers
        // The sequence and both epochs are captured here so the callback can tell whether this
        // request is still current when it completes.
        sequence += 1
        val currentSequence = sequence
        val snapshotEndpointEpoch = endpointEpoch
        val snapshotEpoch = epoch
        activeRequestId = currentSequence
        inFlight = true
        if (Logger.INSTANCE.isLoggable(Log.VERBOSE)) {
            Logger.info("SDKConfig", "config -> GET $url request_id=$requestId")
        }
        val logUri = "${ConfigLogFormat.extractPathWithQuery(url)} request_id=$requestId"
        // The callback posts onFetchResult to the scheduler so it runs alongside the other state
        // changes rather than on the HTTP thread.
        val handle = httpClient.create(url, finalHeaders) { result ->
            scheduler.execute {
                onFetchResult(
                    currentSequence,
                    snapshotEndpointEpoch,
                    snapshotEpoch,
                    endpoint,
                    installId,
                    logUri,
                    result,
                )
            }
        }
        // The handle is kept only if this request is still active, so one that has already
        // concluded or been reset leaves no handle behind.
        if (activeRequestId == currentSequence) {
            requestHandle = handle
        }
    }

    private fun onFetchResult(
        attempt: Long,
        endpointEpoch: Long,
        epoch: Long,
        endpoint: String,
        installId: String,
        logUri: String,
        result: FetchResult,
    ) {
        // Any mismatch means a newer request, an endpoint switch or a reset happened; the reply is
        // ignored and inFlight is left to the current owner.
        if (activeRequestId == null || attempt != activeRequestId || endpointEpoch != this.endpointEpoch || endpoint != this.endpoint) {
            Logger.info("SDKConfig", "config response dropped: stale attempt/endpoint (sent to $endpoint)")
            return
        }
        // The in-flight markers are cleared first so the deferred forced fetch below is not
        // rejected by the inFlight check.
        inFlight = false
        activeRequestId = null
        requestHandle = null

        // 请求期间收到的强制刷新，在本次请求结束后执行。
        if (fetchPending) {
            fetchPending = false
            // Posted as a new task, so the forced fetch runs after this result has been handled.
            scheduler.execute { this.fetch(force = true) }
        }
        // 请求期间 installId 已变化：不解析响应。
        if (installId != installIdProvider()) {
            Logger.info("SDKConfig", "config response dropped: installId changed after request")
            return
        }
        // Makes sure a refresh is queued; failure handling may replace it with a retry timer.
        scheduleRefresh(endpointEpoch)
        when (result) {
            is FetchResult.Failure -> onFetchFailure(endpointEpoch, result)
            is FetchResult.Response -> onHttpResponse(endpointEpoch, epoch, installId, logUri, result)
        }
    }

    private fun onFetchFailure(endpointEpoch: Long, failure: FetchResult.Failure) {
        when {
            // Cancellation and a cleartext block schedule no retry, so only the refresh timer
            // queued in onFetchResult remains.
            failure.cancelled ->
                Logger.info("SDKConfig", "config fetch cancelled (endpoint switched)")

            failure.cleartextBlocked -> {
                Logger.error(
                    "SDKConfig",
                    "config fetch blocked by cleartext policy -- host app must allow plain HTTP endpoint ${endpoint ?: ""} via networkSecurityConfig (cleartextTrafficPermitted)"
                )
            }

            else -> {
                Logger.warn(
                    "SDKConfig",
                    "config fetch failed (keep source=${snapshot.get().source}): ${failure.message}"
                )
                // scheduleRetry cancels the refresh timer, so a failing endpoint is polled on the
                // backoff schedule instead.
                scheduleRetry(endpointEpoch)
            }
        }
    }

    private fun onHttpResponse(
        endpointEpoch: Long,
        epoch: Long,
        installId: String,
        logUri: String,
        response: FetchResult.Response,
    ) {
        if (Logger.INSTANCE.isLoggable(Log.VERBOSE)) {
            Logger.info(
                "SDKConfig",
                "config <- HTTP ${response.code} ${response.tookMs}ms $logUri ${(response.body?.toByteArray()?.size ?: 0)}B body=${truncateForLog(response.body)}"
            )
        }
        when {
            // The 400 and 404 cases, like bad or empty bodies, log without retrying; only other
            // non-200 codes back off and retry.
            response.code == 400 ->
                Logger.error("SDKConfig", "config 400 INSTALL_ID_REQUIRED -- request missing install_id")

            response.code == 404 ->
                Logger.error("SDKConfig", "config 404 -- streamnets has not deployed /live/sdk/config")

            response.code != 200 -> {
                Logger.warn("SDKConfig", "config HTTP ${response.code}, ignored this round")
                scheduleRetry(endpointEpoch)
            }

            response.bodyOversize || response.body.isNullOrEmpty() ->
                Logger.warn("SDKConfig", "config response length abnormal, ignored")

            else ->
                applyResponse(response.body, installId, epoch)
        }
    }

    // Runs of whitespace collapse to one space, so a body of only spaces prints as a single space,
    // while null or "" prints (empty); a 1500-character body prints its first 1024 characters
    // followed by the marker.
    private fun truncateForLog(raw: String?): String {
        val normalized = (raw ?: "").replace(WHITESPACE, " ")
        if (normalized.isEmpty()) return "(empty)"
        if (normalized.length <= 1024) return normalized
        val prefix = normalized.take(1024)
        return "${prefix}...(truncated)"
    }

    private fun applyResponse(body: String, installId: String, epoch: Long) {
        // Endpoint epoch at apply time; onFetchResult has already checked it against the request's
        // own value, and it is stored in origin.
        val acceptedEpoch = this.endpointEpoch
        val root = runCatching { JSONObject(body) }.getOrNull()
        if (root == null) {
            Logger.warn("SDKConfig", "config response is not a JSON object, ignored")
            return
        }
        val data = parseSnapshot(root)
        if (data == null) {
            Logger.warn("SDKConfig", "config response violates contract, keep current snapshot")
            return
        }
        val previous = snapshot.get()
        // qoeSample 不合法时与上次的 qoeSample 合并，沿用上次有效的策略。
        var map: Map<String, Any?> = JsonMapper.toMap(data.qoeSample)
        // Validity is checked against the current wall-clock time, not the monotonic clock.
        if (!QoePolicySnapshot.isValidPolicy(map, System.currentTimeMillis())) {
            Logger.warn("SDKConfig", "invalid qoeSample ignored, keep last-known-good qoe policy")
            map = QoeCustomFields.metadataWithControl(previous.qoeSample, map)
        }
        val runtime = JsonMapper.toMap(data.runtime)
        val config = PlayerConfig(
            updatedAt = data.updatedAt,
            runtime = runtime,
            qoeSample = map,
            source = SOURCE_NETWORK,
            origin = DcConfigOrigin(
                installId = installId,
                controlPlaneBase = endpoint ?: "",
                endpointGeneration = acceptedEpoch,
                identityEpoch = epoch,
            ),
            persistState = LogPersistState.parse(runtime),
        )
        // Computed before the set, because afterwards previous and the new snapshot could not be
        // compared.
        val changed = previous.runtime != config.runtime || previous.qoeSample != config.qoeSample
        snapshot.set(config)
        // Success enables throttling, resets the backoff, and keeps at most one refresh timer,
        // because scheduleRefresh is a no-op when one is already queued.
        hasSnapshot = true
        lastFetchAt = clock()
        retryCount = 0
        retryHandle?.cancel()
        retryHandle = null
        scheduleRefresh(this.endpointEpoch)
        // The cache is written before listeners are notified; a write failure is only logged.
        writeCache(config, installId)
        // 仅当请求发出后配置周期未变时应用日志策略。
        if (epoch == this.epoch) {
            applyLogPolicy(config.persistState, installId, endpoint ?: "")
        }
        logSnapshotChunked(
            "config applied updatedAt=${config.updatedAt ?: "-"} source=$SOURCE_NETWORK changed=$changed",
            config,
        )
        if (changed) {
            dispatchUpdated()
        }
        dispatchApplied(config)
    }

    /**
     * 按快照中的日志状态更新 logState：ON / OFF 总是写入；
     * 缺失或无效时沿用当前状态，状态与等级都未变则不更新。
     */
    private fun applyLogPolicy(state: LogPersistState, installId: String, endpoint: String) {
        // For example, with current ON/DEBUG and an Absent state with no level, the result is
        // ON/DEBUG, which is unchanged, so nothing is written; an explicit Off always writes and
        // persists.
        val current = logState.get()
        val effective = when (state) {
            is LogPersistState.On -> LogEffective.ON
            is LogPersistState.Off -> LogEffective.OFF
            is LogPersistState.Absent, is LogPersistState.Invalid -> current.state
        }
        val level = state.level ?: current.level
        val explicit = state is LogPersistState.On || state is LogPersistState.Off
        if (!explicit && effective == current.state && level == current.level) return
        // Persistence is asked for only when the result is not UNSET; a new level on an UNSET
        // state updates memory only.
        setLogState(effective, level, installId, endpoint, effective != LogEffective.UNSET)
    }

    // Clearing activeRequestId makes any outstanding reply fail the staleness check in
    // onFetchResult.
    private fun onFetchAbort() {
        inFlight = false
        activeRequestId = null
    }

    /**
     * 去掉首尾空白与末尾斜杠；为空返回 null。
     */
    private fun normalizeEndpoint(endpoint: String): String? {
        var s = endpoint.trim()
        while (s.endsWith("/")) s = s.dropLast(1)
        return s.ifEmpty { null }
    }


    // Returns early with no listeners; otherwise it iterates inside the dispatcher, so listeners
    // added before the dispatched block runs are included, and one failing listener does not stop
    // the others.
    private fun dispatchApplied(config: PlayerConfig) {
        if (applyListeners.isEmpty()) return
        dispatcher {
            for (listener in applyListeners) {
                runCatching { listener(config) }
                    .onFailure {
                        Logger.warn("SDKConfig", "config applied listener failed: ${it.message}")
                    }
            }
        }
    }

    private fun dispatchUpdated() {
        if (updateListeners.isEmpty()) return
        dispatcher {
            for (listener in updateListeners) {
                runCatching { listener() }
                    .onFailure {
                        Logger.warn("SDKConfig", "config update listener failed: ${it.message}")
                    }
            }
        }
    }

    private fun scheduleRefresh(endpointEpoch: Long) {
        // With no endpoint no timer is queued; an existing timer is kept as is.
        if (endpoint == null || refreshHandle != null) return
        // nextLong excludes its upper bound, so the +1 makes 360000 reachable.
        val ms = ThreadLocalRandom.current().nextLong(REFRESH_BASE_MS, REFRESH_BASE_MS + REFRESH_JITTER_MS + 1)
        refreshHandle = scheduler.schedule(ms) {
            // A timer from an earlier endpoint does nothing when it fires.
            if (endpointEpoch != this.endpointEpoch) return@schedule
            refreshHandle = null
            fetch(force = false)
        }
    }

    private fun scheduleRetry(endpointEpoch: Long) {
        refreshHandle?.cancel()
        refreshHandle = null
        retryHandle?.cancel()
        // For example, a third consecutive failure gives retryCount 3 and a delay of 4000 * 4 =
        // 16000 ms.
        retryCount = (retryCount + 1).coerceAtMost(RETRY_MAX_COUNT)
        val ms = (RETRY_BASE_MS * (1L shl (retryCount - 1))).coerceAtMost(RETRY_MAX_MS)
        retryHandle = scheduler.schedule(ms) {
            // The handle is cleared before the epoch check, unlike the refresh timer, so a stale
            // retry still releases its slot.
            retryHandle = null
            if (endpointEpoch != this.endpointEpoch) return@schedule
            fetch(force = false)
        }
    }

    // Cancels all three handles and clears the throttle and backoff markers; the snapshot, the
    // epochs and the sequence are left unchanged.
    private fun resetTransientState() {
        requestHandle?.cancel()
        requestHandle = null
        retryHandle?.cancel()
        retryHandle = null
        refreshHandle?.cancel()
        refreshHandle = null
        onFetchAbort()
        hasSnapshot = false
        retryCount = 0
        lastFetchAt = 0L
    }

    /**
     * 校验响应结构：字段存在但类型不符返回 null；runtime 与 qoeSample 都缺失也返回 null。
     */
    private fun parseSnapshot(root: JSONObject): ConfigSnapshotData? {
        // A field that is missing or JSON null becomes null, but a present field of the wrong type
        // rejects the whole response: for example, {"updatedAt":5,"runtime":{}} and
        // {"runtime":"x"} both fail, and {} fails the check at the end.
        val updatedAt = when {
            !root.has("updatedAt") || root.isNull("updatedAt") -> null
            else -> (root.opt("updatedAt") as? String) ?: return null
        }
        val runtime = when {
            !root.has("runtime") || root.isNull("runtime") -> null
            else -> (root.opt("runtime") as? JSONObject) ?: return null
        }
        val qoeSample = when {
            !root.has("qoeSample") || root.isNull("qoeSample") -> null
            else -> (root.opt("qoeSample") as? JSONObject) ?: return null
        }
        if (runtime == null && qoeSample == null) return null
        return ConfigSnapshotData(updatedAt, runtime, qoeSample)
    }

    /** 把快照写入缓存；写入失败不影响内存中的快照。 */
    private fun writeCache(config: PlayerConfig, installId: String) {
        // Without a cache the snapshot lives only in memory.
        val cache = cache ?: return
        val ok = runCatching {
            val root = JSONObject()
            // The endpoint at write time, which loadCache compares with the current endpoint
            // before reusing the cached log state.
            root.put("endpoint", endpoint ?: "")
            // installId 作为缓存身份，读取时比对。
            root.put("installId", installId)
            config.updatedAt?.let { root.put("updatedAt", it) }
            root.put("runtime", JsonMapper.toJsonObject(config.runtime))
            root.put("qoeSample", JsonMapper.toJsonObject(config.qoeSample))
            // Wall-clock write time; loadCache does not read it.
            root.put("fetchedAt", System.currentTimeMillis())
            // The return value of accepts decides success, and an exception counts as failure.
            cache.accepts(root.toString())
        }.getOrDefault(false)
        if (!ok) Logger.warn("SDKConfig", "config cache write failed (current snapshot unaffected)")
    }

    /** 响应中解析出的字段。 */
    private class ConfigSnapshotData(
        val updatedAt: String?,
        val runtime: JSONObject?,
        val qoeSample: JSONObject?,
    )
}
