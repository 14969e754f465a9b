/*
 * Runs log-collection tasks one at a time, entering through host.post callbacks. A config map is
 * parsed into a task and checked against disabled, already-processed, expired, busy and in-call
 * conditions. Then a cross-process exec lock is taken, and the task moves through snapshot
 * waiting, scanning and packing, zip upload with retries, and JSON failure reports. Shared fields
 * describe the running task, and each asynchronous continuation carries the taskSeq it started
 * under so it drops out once that number moves. A change in host.clock.elapsedMillis cancels the
 * task and sets deferred, and host.extras is re-dispatched once host.clock.nowMillis reaches zero.
 */
package app.diagnostics

import app.stream.ClosableResource
import app.stream.DiagnosticsExporter
import app.stream.Failures
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.io.File

internal class LogUploader(private val host: Host) {
    /**
     * Everything the uploader reads or calls outside itself; several values are read fresh on
     * every access rather than cached.
     */
    interface Host {
        val uploadConfig: SessionReport
        val snapshot: ClosableResource?
        val logDir: String?
        val zipFile: File?
        val deadline: Long?
        val clock: TimeSource
        val deviceId: String
        val speedLimit: Double
        val fields: Map<String, Any>
        val extras: Map<String, Any>
        val headers: Map<String, Any>
        val proxyAddress: String?
        val taskStore: ProcessedIdStore
        val sessionLock: ProcessFileLock
        /**
         * Timers, upload callbacks and config entry points all re-enter through post or
         * postDelayed and are wrapped in runGuarded.
         */
        fun post(block: () -> Unit)
        fun postDelayed(delayMs: Long, block: () -> Unit)
        /**
         * Direct clients receive defaultTags plus the task's certSha256s; proxy clients receive an
         * empty list.
         */
        fun newUploadClient(certSha256s: List<String>): Uploader
        fun defaultTags(): List<String> = listOf("7058bd9a19d1c5fa5486b4bcaf7ebcd7918b8bddffa5bf8b42b9062790dec6e4")
        fun setFlags(keys: List<String>)
        fun recordState(requestId: String, reason: FinishReason)
        fun logLine(line: String)
    }

    /**
     * Marks exceptions thrown by DiagnosticsScanner.scan so collectLogs can report the scanner's
     * own cause rather than this wrapper.
     */
    class WrappedException(cause: Throwable) : Exception(cause)

    /**
     * Null means no task is running; dispatchConfig uses it to choose between start, queue and
     * in-place update.
     */
    @Volatile
    var currentTaskId: String? = null
    var currentTask: LogUploadTask? = null
    /**
     * Holds only the latest config seen for a different requestId while a task runs, so a later
     * one overwrites an earlier one; finishTask replays it, while a deferral drops it.
     */
    var pendingConfig: Map<String, Any>? = null
    /**
     * Both clients are cached per task, cleared by releaseSession and cancelled by cancelForCall.
     */
    var proxyClient: Uploader? = null

    /**
     * Never reset by releaseSession, so the proxy-fallback warning is logged at most once per
     * LogUploader instance.
     */
    var proxyWarned: Boolean = false
    var directClient: Uploader? = null
    /**
     * Reset in startTask and incremented before each upload, so the first upload is 1 and retry
     * delays are indexed as attempts - 1.
     */
    var attempts: Int = 0

    var currentZip: File? = null
    var logSession: ProcessFileLock.ExecHandle? = null
    /**
     * Generation number bumped by startTask and cancelForCall; continuations that captured an
     * older value fail isCurrentTask.
     */
    var taskSeq: Int = 0

    /**
     * The elapsedMillis value captured at task start, which callStartedSinceRun compares against.
     */
    var startedAt: Long = 0L
    /**
     * The last elapsedMillis value seen by tick; any change bumps deferCounter.
     */
    var lastTick: Long = 0
    var deferred: Boolean = false
    /**
     * Bumped on each observed change, which makes already-scheduled checkDeferred callbacks
     * carrying an older counter return immediately.
     */
    var deferCounter: Int = 0

    /**
     * Seeds lastTick first so the first tick does not treat the initial clock value as a change.
     */
    init {
        lastTick = host.clock.elapsedMillis
        host.clock.schedule {
            host.post {
                runGuarded(null) {
                    tick()
                }
            }
        }
    }

    fun applyConfig(map: Map<String, Any>) {
        host.post {
            runGuarded(null) {
                dispatchConfig(map)
            }
        }
    }

    /**
     * Requires an acquired lock and no running task; the lock is owned from here on and closed by
     * releaseSession.
     */
    fun startTask(task: LogUploadTask, lock: ProcessFileLock.ExecHandle, now: Long) {
        currentTaskId = task.requestId
        currentTask = task
        deferred = false
        attempts = 0
        logSession = lock
        taskSeq++
        startedAt = now
        host.logLine("开始处理 $task")
        val attempt = taskSeq
        runGuarded(task, attempt) {
            collectLogs(task, 0, attempt)
        }
    }

    fun logUploadResult(requestId: String, scope: String, url: HttpUrl, viaProxy: Boolean, httpStatus: Int, error: Throwable?) {
        val hostDisplay = url.host
        val routeLabel = if (viaProxy) "(走盾)" else "(直连)"
        val errName = describeThrowable(error)
        val errLabel = errName ?: "-"
        host.logLine("回报 $requestId($scope) → $hostDisplay$routeLabel: http=$httpStatus err=$errLabel")
    }

    /**
     * Classification and the hint are computed in the callback, and the decision itself is posted;
     * the hint text is added only when client.isCancelable is true.
     */
    fun handleZipUploadResult(client: Uploader, task: LogUploadTask, packed: ZipResult.Packed, attempt: Int, httpStatus: Int, error: Throwable?) {
        val outcome = client.classify(httpStatus, error)
        val certHint = if (client.isCancelable) {
            val endpoint = client.endpoint
            "(证书指纹不匹配,服务端给的是 ${endpoint ?: "?"})"
        } else {
            ""
        }
        host.post {
            runGuarded(task, attempt) {
                handleUploadResult(task, packed, outcome, httpStatus, error, certHint, attempt)
            }
        }
    }

    fun recordFinish(requestId: String, reason: FinishReason) {
        host.logLine("任务 $requestId 结束: ${reason.label}")
        // Failures from recordState are swallowed so finishing a task still continues.
        runCatching { host.recordState(requestId, reason) }
    }






    /**
     * Ignores stale or non-deferred checks. When nowMillis is zero or less, it clears deferred and
     * re-dispatches host.extras. A value of Long.MAX_VALUE waits for the next tick, and any other
     * value reschedules, for example 1200 leads to another check after 1200 ms.
     */
    fun checkDeferred(counter: Int) {
        if (counter != deferCounter || !deferred) return
        val remaining = host.clock.nowMillis
        if (remaining <= 0L) {
            deferred = false
            host.logLine("挂断已满 5s,按当前配置重新判定回捞任务")
            dispatchConfig(host.extras)
            return
        }
        if (remaining != Long.MAX_VALUE) {
            scheduleDeferred(remaining)
        }
    }

    /**
     * taskSeq is bumped first so in-flight callbacks become stale. The clients are captured before
     * releaseSession nulls them, and the task is not marked processed, so a later dispatch can run
     * it again.
     */
    fun cancelForCall(task: LogUploadTask) {
        host.logLine("进入通话,中止回捞任务 ${task.requestId}(取消在途上传,不算重试、不回报),挂断满 5s 后重新判定")
        taskSeq++
        val clients = listOfNotNull(directClient, proxyClient)
        deferred = true
        pendingConfig = null
        releaseSession()
        for (client in clients) {
            runCatching { client.cancel() }
        }
        recordFinish(task.requestId, FinishReason.DEFERRED_CALL)
    }

    fun finishTask(task: LogUploadTask, reason: FinishReason, markProcessed: Boolean) {
        if (markProcessed) {
            // A store failure is logged but does not stop the release and the replay.
            runCatching { host.taskStore.markProcessed(task.requestId) }
                .onFailure { error ->
                    host.logLine("任务 ${task.requestId} 记入已处理表失败: ${error.javaClass.simpleName}")
                }
        }
        releaseSession()
        recordFinish(task.requestId, reason)
        val pending = pendingConfig
        pendingConfig = null
        // The replay happens after releaseSession has cleared currentTaskId, so the queued config
        // can start immediately.
        if (pending != null) {
            dispatchConfig(pending)
        }
    }

    /** 任务开始后通话状态计数是否已变化 */
    fun callStartedSinceRun(): Boolean {
        // Also passed to pack, so packing can stop on the same condition.
        return host.clock.elapsedMillis != startedAt
    }

    /**
     * Each step first confirms that the task and its generation are still current and that no call
     * has started.
     */
    fun collectLogs(task: LogUploadTask, retry: Int, attempt: Int) {
        if (!isCurrentTask(task, attempt)) return
        if (callStartedSinceRun()) {
            cancelForCall(task)
            return
        }
        val logDir = host.zipFile
        val diagDir = host.logDir
        // If either host directory value is null, the task is reported as no_logs and marked
        // processed.
        if (logDir == null || diagDir == null) {
            handlePackResult(task, ZipResult.Idle, taskSeq)
            return
        }
        val snapshot = runCatching { host.snapshot }.getOrElse { error ->
            handlePackResult(task, ZipResult.Failed(error, "snapshot"), taskSeq)
            return
        }
        // A missing snapshot is polled every 1000 ms. Retry values 0 through 29 give 30 checks in
        // total before the task finishes as SKIPPED_BUSY without being marked processed.
        if (snapshot == null) {
            if (retry + 1 < 30) {
                host.postDelayed(1000L) {
                    runGuarded(task, attempt) {
                        collectLogs(task, retry + 1, attempt)
                    }
                }
            } else {
                host.logLine("任务 ${task.requestId} 等不到本地日志快照(导出一直进行中),本次不处理")
                finishTask(task, FinishReason.SKIPPED_BUSY, false)
            }
            return
        }
        val result = try {
            // 扫描阶段的异常包一层,以便下面取出原始原因
            val scan = try {
                DiagnosticsScanner.scan(
                    logDir,
                    diagDir,
                    snapshot.resource.files,
                    task.scopeType,
                    if (task.scopeType == DeviceInfo.CRASH) computeCrashWindow(logDir) else null
                )
            } catch (error: Exception) {
                throw WrappedException(error)
            }
            val info = SessionReport.ManifestInfo(
                requestId = task.requestId,
                scopeRaw = task.scope,
                scope = task.scopeType,
                sdkVersion = host.deviceId,
                processIds = scan.processIds,
                metadata = host.headers + ("requestId" to task.requestId),
                logPersist = host.fields,
                diagnostics = DiagnosticsExporter(snapshot.resource.name, snapshot.resource.metadata)
            )
            host.uploadConfig.pack(scan, info, ::callStartedSinceRun)
        } catch (error: WrappedException) {
            // Unwraps so the recorded cause is the scanner's exception; other failures, including
            // those from pack, are recorded as they are.
            ZipResult.Failed(error.cause ?: error, "collect")
        } catch (error: Throwable) {
            ZipResult.Failed(error, "collect")
        } finally {
            // The snapshot is closed on success and on every failure path.
            snapshot.close()
        }
        handlePackResult(task, result, attempt)
    }

    fun scheduleDeferred(delayMillis: Long) {
        // Captures the current counter, so any tick change before the delay ends turns this
        // callback into a no-op.
        val counter = deferCounter
        host.postDelayed(delayMillis) {
            runGuarded(null) {
                checkDeferred(counter)
            }
        }
    }

    fun scheduleRun() {
        host.post {
            runGuarded(null) {
                processPendingTask()
            }
        }
    }

    /**
     * Clients are created lazily, one per route, and reused for later uploads and reports of the
     * same task. The direct client keeps the cert list of the task that created it.
     */
    fun pickClient(task: LogUploadTask, viaProxy: Boolean): Uploader {
        if (viaProxy) {
            return proxyClient ?: host.newUploadClient(emptyList()).also { created ->
                proxyClient = created
            }
        }
        return directClient ?: run {
            val tags = host.defaultTags() + task.certSha256s
            host.newUploadClient(tags.toList()).also { created ->
                directClient = created
            }
        }
    }

    fun uploadZip(task: LogUploadTask, packed: ZipResult.Packed, attempt: Int) {
        if (!isCurrentTask(task, attempt)) return
        if (callStartedSinceRun()) {
            cancelForCall(task)
            return
        }
        // Counted before the upload starts, so a retry scheduled after failure n uses delay index
        // n - 1.
        attempts++
        val (url, viaProxy) = resolveUploadUrl(task.endpoint, task)
        val client = pickClient(task, viaProxy)
        host.logLine("上传 ${task.requestId} 第 $attempts 次 → ${describeUrl(url)}${if (viaProxy) "(走盾)" else "(直连)"}")
        client.uploadFile(packed.zip, url, "application/zip") { httpStatus, error ->
            handleZipUploadResult(client, task, packed, attempt, httpStatus, error)
        }
    }

    fun resolveUploadUrl(endpoint: HttpUrl, task: LogUploadTask): Pair<HttpUrl, Boolean> {
        val proxyAddress = host.proxyAddress
        val result = buildProxyUrl(endpoint, proxyAddress, task.viaProxy)
        // Falling back to direct when a proxy was requested is logged only once per instance.
        if (task.viaProxy && !result.second && !proxyWarned) {
            proxyWarned = true
            val value = if (proxyAddress.isNullOrBlank()) "空" else proxyAddress
            host.logLine("任务 ${task.requestId} 要求走盾但 proxyAddress 为空或拼不出合法地址($value),本任务直连签名 URL(后续重试不再重复提示)")
        }
        return result
    }

    fun isDuplicateTask(requestId: String): Boolean {
        // A store error counts as not processed, so the task may run.
        return runCatching { host.taskStore.isProcessed(requestId) }.getOrDefault(false)
    }

    fun processPendingTask() {
        // Stale archives are cleared only when the exec lock is free, and use releases it before
        // dispatchConfig tries to take it again.
        host.sessionLock.tryAcquireExec()?.use {
            host.uploadConfig.deleteStaleArchives()
        }
        dispatchConfig(host.extras)
    }

    fun deferTask(requestId: String, now: Long) {
        deferred = true
        pendingConfig = null
        host.logLine("通话中或刚挂断,任务 $requestId 推迟,挂断满 5s 后重新判定")
        recordFinish(requestId, FinishReason.DEFERRED_CALL)
        // The now argument is the remaining wait taken from nowMillis; Long.MAX_VALUE leaves
        // rescheduling to tick.
        if (now != Long.MAX_VALUE) {
            scheduleDeferred(now)
        }
    }

    /**
     * The checks run in order: parse, enabled, duplicate, expiry, then the running-task state.
     * Only the first four record a finish reason.
     */
    fun dispatchConfig(map: Map<String, Any>) {
        val task = when (val result = LogUploadTask.parse(map)) {
            is LogUploadTask.ParseResult.None -> return
            is LogUploadTask.ParseResult.Invalid -> {
                host.logLine("忽略不合法的回捞配置: ${result.reason}")
                return
            }
            is LogUploadTask.ParseResult.Valid -> result.task
        }
        if (!task.enabled) {
            recordFinish(task.requestId, FinishReason.SKIPPED_DISABLED)
            return
        }
        if (isDuplicateTask(task.requestId)) {
            recordFinish(task.requestId, FinishReason.SKIPPED_DUPLICATE)
            return
        }
        val now = host.speedLimit
        if (task.isExpired(now, 300.0)) {
            host.logLine("任务 ${task.requestId} 已过期(expireAt=${task.expireAt.toLong()} now=${now.toLong()}),跳过")
            recordFinish(task.requestId, FinishReason.SKIPPED_EXPIRED)
            return
        }
        val runningId = currentTaskId
        if (runningId == null) {
            // Read before the lock is taken so startedAt matches the value checked for calls.
            val timer = host.clock.elapsedMillis
            val pendingMs = host.clock.nowMillis
            if (pendingMs > 0L) {
                deferTask(task.requestId, pendingMs)
                return
            }
            val lock = host.sessionLock.tryAcquireExec()
            if (lock == null) {
                host.logLine("其他进程正在处理日志回捞,${task.requestId} 本次不处理")
            } else if (isDuplicateTask(task.requestId)) {
                lock.close()
                recordFinish(task.requestId, FinishReason.SKIPPED_DUPLICATE)
            } else {
                startTask(task, lock, timer)
            }
            return
        }
        // A different request waits in pendingConfig, replacing any earlier queued map.
        if (runningId != task.requestId) {
            pendingConfig = map
            host.logLine("任务 $runningId 进行中,${task.requestId} 排队")
            return
        }
        val running = currentTask
        // For the same request, only the proxy switch is updated; resolveUploadUrl reads
        // task.viaProxy on each attempt, so later retries follow it.
        if (running != null && running.viaProxy != task.viaProxy) {
            host.logLine("任务 ${task.requestId} 的走盾开关更新为 ${task.viaProxy},后续重试按新值走")
            running.viaProxy = task.viaProxy
        }
    }

    /**
     * The anchor is host.deadline, or else the newest lastModified among files in each child
     * directory's crash folder. The window runs from 30 minutes before to 1 minute after, so an
     * anchor of 10,000,000 gives 8,200,000..10,060,000. It is null when nothing is found.
     */
    fun computeCrashWindow(file: File): LongRange? {
        val anchor = host.deadline ?: file.listFiles()
            ?.flatMap { dir -> File(dir, "crash").listFiles()?.toList().orEmpty() }
            ?.maxOfOrNull { it.lastModified() }
            ?: return null
        return LongRange(anchor - 30 * 60 * 1000L, anchor + 60 * 1000L)
    }

    fun handlePackResult(task: LogUploadTask, result: ZipResult, attempt: Int) {
        if (result is ZipResult.Packed) {
            // Recorded before the call check so releaseSession deletes the zip even when the task
            // is cancelled here.
            currentZip = result.zip
        }
        if (callStartedSinceRun()) {
            cancelForCall(task)
        } else if (result is ZipResult.Idle) {
            reportFailure(task, "no_logs", emptyMap())
            finishTask(task, FinishReason.REPORTED_NO_LOGS, true)
        } else if (result is ZipResult.TooLarge) {
            reportFailure(task, "too_large", mapOf("bytes" to result.bytes))
            finishTask(task, FinishReason.REPORTED_TOO_LARGE, true)
        } else if (result is ZipResult.Failed) {
            val errno = ErrnoResolver.instance.errnoOf(result.cause)
            host.logLine("任务 ${task.requestId} 打包失败: step=${result.step} file=${result.file ?: "-"} code=$errno missing=${result.missingFiles} ${result.cause.javaClass.simpleName}: ${result.cause.message}")
            val extra = mutableMapOf<String, Any>(
                "failStep" to result.step,
                "failCode" to errno,
                "missingFiles" to result.missingFiles
            )
            // failFile is included only when a file name exists.
            if (!result.file.isNullOrEmpty()) {
                extra["failFile"] = result.file
            }
            reportFailure(task, "zip_failed", extra)
            finishTask(task, FinishReason.REPORTED_ZIP_FAILED, true)
        } else if (result is ZipResult.Empty) {
            finishTask(task, FinishReason.SKIPPED_BUSY, false)
        } else if (result is ZipResult.Packed) {
            host.logLine("已打包 ${task.requestId}: ${result.bytes} 字节, ${result.includedFiles} 个文件, 为塞进上限丢了 ${result.droppedFiles} 个旧文件, 列出后已缺失 ${result.missingFiles} 个")
            uploadZip(task, result, attempt)
        } else {
            Failures.fail()
        }
    }

    fun handleUploadResult(task: LogUploadTask, packed: ZipResult.Packed, result: UploadResult, httpStatus: Int, error: Throwable?, certHint: String, attempt: Int) {
        // Results from a cancelled or replaced generation are only logged.
        if (!isCurrentTask(task, attempt)) {
            val errName = describeThrowable(error)
            val errLabel = errName ?: "-"
            host.logLine("上传 ${task.requestId} 结果已作废(本轮已中止): http=$httpStatus err=$errLabel")
            return
        }
        val errName = describeThrowable(error)
        val errLabel = errName ?: "-"
        host.logLine("上传 ${task.requestId} 结果: http=$httpStatus err=$errLabel → ${result.label}$certHint")
        if (result == UploadResult.SUCCESS) {
            finishTask(task, FinishReason.UPLOADED, true)
            // Flags are set after finishing, and a failure there is ignored.
            runCatching { host.setFlags(packed.entries) }
        } else if (result == UploadResult.EXPIRED) {
            finishTask(task, FinishReason.EXPIRED_BY_SERVER, false)
        } else if (result == UploadResult.TOO_LARGE) {
            reportFailure(task, "too_large", mapOf("bytes" to packed.bytes, "httpStatus" to httpStatus))
            finishTask(task, FinishReason.REPORTED_TOO_LARGE, true)
        } else if (result == UploadResult.REJECTED) {
            reportFailure(task, "upload_rejected", mapOf("httpStatus" to httpStatus))
            finishTask(task, FinishReason.REPORTED_REJECTED, true)
        } else if (result == UploadResult.TRANSIENT || result == UploadResult.TLS_FAILED) {
            val retries = UploadConfig.retryDelaysMs
            // With n delays, up to n + 1 uploads happen; for example, attempts = 1 uses
            // retries[0]. Giving up reports the error and leaves the task unmarked.
            if (attempts <= retries.size) {
                val delay = retries[attempts - 1]
                host.logLine("任务 ${task.requestId} ${delay / 1000}s 后重试")
                host.postDelayed(delay) {
                    runGuarded(task, attempt) {
                        uploadZip(task, packed, attempt)
                    }
                }
            } else {
                val code = if (result == UploadResult.TLS_FAILED) "tls_failed" else "upload_failed"
                val hint = describeThrowable(error)
                reportFailure(task, code, mapOf("httpStatus" to httpStatus, "attempts" to attempts, "detail" to (hint ?: "")))
                finishTask(task, FinishReason.GAVE_UP_TRANSIENT, false)
            }
        } else {
            Failures.fail()
        }
    }

    /**
     * Zip deletion errors are ignored; the cross-process lock is closed last.
     */
    fun releaseSession() {
        currentZip?.let {
            runCatching { it.delete() }
        }
        currentZip = null
        proxyClient = null
        directClient = null
        currentTaskId = null
        currentTask = null
        logSession?.close()
        logSession = null
    }

    /**
     * Any throwable is logged, and the task finishes as GAVE_UP_TRANSIENT only if it is still
     * current. An attempt of null matches any generation.
     */
    fun runGuarded(task: LogUploadTask?, attempt: Int? = null, block: () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            host.logLine("回捞执行异常(已忽略): ${error.javaClass.simpleName}: ${error.message}")
            if (task != null && currentTaskId == task.requestId && (attempt == null || attempt == taskSeq)) {
                runCatching {
                    finishTask(task, FinishReason.GAVE_UP_TRANSIENT, false)
                }
            }
        }
    }

    fun isCurrentTask(task: LogUploadTask, attempt: Int): Boolean {
        return currentTaskId == task.requestId && attempt == taskSeq
    }

    /**
     * A changed elapsedMillis invalidates pending deferred checks and cancels a running task.
     * Then, while deferred, the method waits on Long.MAX_VALUE, reschedules on a positive value,
     * or checks now.
     */
    fun tick() {
        val now = host.clock.elapsedMillis
        if (now != lastTick) {
            lastTick = now
            deferCounter++
            val currentTask = currentTask
            if (currentTask != null && callStartedSinceRun()) {
                cancelForCall(currentTask)
            }
        }
        if (!deferred) return
        val pendingMs = host.clock.nowMillis
        if (pendingMs == Long.MAX_VALUE) return
        if (pendingMs > 0L) {
            scheduleDeferred(pendingMs)
        } else {
            checkDeferred(deferCounter)
        }
    }

    fun reportFailure(task: LogUploadTask, reason: String, extras: Map<String, Any>) {
        val endpoint = task.reportEndpoint
        // Without a report endpoint, the failure is only logged.
        if (endpoint == null) {
            host.logLine("任务 ${task.requestId} 失败($reason),但没有回报地址")
            return
        }
        val body = JSONObject()
            .put("requestId", task.requestId)
            .put("reason", reason)
            .put("scope", task.scope)
            .put("platform", "android")
            .put("sdkVersion", host.deviceId)
            .put("ts", host.speedLimit.toLong())
        // Extras are written after the base fields and can replace them.
        for ((key, value) in extras) {
            body.put(key, value)
        }
        val requestId = task.requestId
        // The report follows the same proxy decision and client cache as the upload; its result is
        // only logged.
        val (url, viaProxy) = resolveUploadUrl(endpoint, task)
        val client = pickClient(task, viaProxy)
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        client.uploadBytes(payload, url, "application/json") { httpStatus, error ->
            logUploadResult(requestId, reason, url, viaProxy, httpStatus, error)
        }
    }

    companion object Helper {
        private fun describeThrowable(error: Throwable?): String? {
            return error?.javaClass?.simpleName
        }

        /**
         * Keeps the endpoint's path, query and fragment and puts the trimmed proxy base in front
         * of them. Any failure falls back to the endpoint with false.
         */
        fun buildProxyUrl(endpoint: HttpUrl, proxyAddress: String?, viaProxy: Boolean): Pair<HttpUrl, Boolean> {
            val baseAddress = proxyAddress?.trim() ?: ""
            if (!viaProxy || baseAddress.isEmpty()) {
                return endpoint to false
            }
            val endpointStr = endpoint.toString()
            val separator = endpointStr.indexOf("://")
            if (separator < 0) {
                return endpoint to false
            }
            // An endpoint with nothing after the authority has no part to move, so it falls back.
            val afterScheme = endpointStr.indexOfAny(charArrayOf('/', '?', '#'), separator + 3)
            if (afterScheme < 0) {
                return endpoint to false
            }
            var pathPart = endpointStr.substring(afterScheme)
            // A part starting with '?' or '#' gets a leading slash.
            if (!pathPart.startsWith("/")) {
                pathPart = "/$pathPart"
            }
            if ('?' in baseAddress || '#' in baseAddress) {
                return endpoint to false
            }
            val candidate = buildString {
                append(baseAddress.trimEnd('/'))
                append(pathPart)
            }
            val parsed = candidate.toHttpUrlOrNull()
            // The parsed text must equal the built string, so any normalization by HttpUrl also
            // causes a fallback.
            return if (parsed == null || parsed.host.isEmpty() || parsed.toString() != candidate) {
                endpoint to false
            } else {
                parsed to true
            }
        }

        private fun describeUrl(url: HttpUrl): String {
            // The port is shown only when it differs from the scheme's default.
            return if (url.port == HttpUrl.defaultPort(url.scheme)) {
                url.host
            } else {
                "${url.host}:${url.port}"
            }
        }
    }
}
