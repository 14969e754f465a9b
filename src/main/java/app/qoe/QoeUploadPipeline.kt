/*
 * Batches QoE records from a store, encodes them and uploads them through a transport obtained for
 * each send, with retries, backoff, an authentication-suspension gate and an outbox for
 * persistence. Control runs triggerUpload → drainOutbox → restoreOutbox/pickNextWork → beginFlight
 * → encodeAndSend → UploadResponseCallback → handleUploadSuccess or handleUploadResult, and those
 * handlers call triggerUpload again. All mutable state is guarded by `lock`, and a single flight
 * is tracked by flightId so that results for a stale id are ignored. In-memory schedules and block
 * deadlines use elapsedRealtime, while outbox timestamps and auth suspension use
 * currentTimeMillis. Nothing is sent until start runs, and shutdown is final.
 */
package app.qoe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.stream.Logger
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The *Source lambdas are read again on every use and clamped by batchCount, maxAttempts,
 * cooldownMs, authWindowMs and flushIntervalMs. A change in what they return therefore applies
 * from the next call onward.
 */
internal class QoeUploadPipeline(
    val store: FrameSinkRegistry,
    private val scope: CoroutineScope,
    private val clock: TimeSource,
    private val appInfo: AppInfo,
    private val sdkVersion: String,
    private val fallbackIdProvider: () -> String,
    private val timeoutMs: Long,
    private val transportProvider: () -> RequestSender,
    private val encoder: Signer = JsonEncoder(),
    private val parser: Parser = ResponseParser(),
    private val listener: ReportListener? = null,
    private val uploadEnabled: Boolean = true,
    private val batchLimit: Int = 20,
    private val flushIntervalSource: () -> Long = { timeoutMs },
    private val batchCountSource: () -> Int = { batchLimit },
    private val maxAttemptsSource: () -> Int = { 3 },
    private val authWindowSource: () -> Long = { 60000L },
    private val cooldownSource: () -> Long = { 30000L },
    private val pausedSource: () -> Boolean? = { null },
    private val apiKeyProvider: () -> String = { UUID.randomUUID().toString() },
    private val backoffFunction: (Long) -> Long = Companion::jitteredDelay,
    private val jitterFunction: (Long) -> Long = Companion::tenPercentJitter,
    private val onAuthSuspended: () -> Unit = {},
    private val telemetry: QoeMetrics = QoeMetrics(),
    private val outbox: SessionPolicy = NoOpSessionPolicy.INSTANCE,
) {
    // Guards every var below. Coroutines launched from this class take it again before they touch
    // state.
    private val lock: Any = Any()
    // Set by start and cleared by cancelAll. It gates canSend, startFlushLoop and
    // rescheduleAuthRecheck.
    private var running: Boolean = false
    // Once set, nothing here clears it. It makes start a no-op and makes claimPendingCount reject
    // records.
    private var shutdown: Boolean = false
    // True from the moment pickNextWork hands out new records until beginFlight or
    // handlePrepareFailure clears it. It keeps a second drain pass from polling the store while a
    // batch is being prepared.
    private var sending: Boolean = false
    // Set only by newFlight and cleared only by clearFlight. Together with flightId it decides
    // whether a result still belongs to the current flight.
    private var flightPending: Boolean = false
    private var flightId: Long = 0L
    // Starts at 1, so the cleared flightId of 0 never matches a live flight.
    private var nextFlightId: Long = 1L
    // Kept so that cancelAll can move an interrupted flight back into deferredBatch.
    private var flightBatch: QueuedBatch? = null
    // One-batch slot that pickNextWork checks first. It holds a batch restored from the outbox, a
    // batch waiting on backoff, or a batch interrupted by cancelAll.
    private var deferredBatch: QueuedBatch? = null
    // Batches that the outbox did not take back, keyed by batch id in insertion order. deferBatch
    // and scheduleRetry cap it at 32 entries by removing the oldest.
    private var deferredBatches: LinkedHashMap<String, QueuedBatch> = LinkedHashMap()
    private var uploadJob: Job? = null
    private var backoffJob: Job? = null
    private var authRecheckJob: Job? = null
    private var authRecheckDeadline: Long? = null
    // elapsedRealtime deadlines keyed by batch id or by the markers "<memory>" and "<store>". The
    // earliest one arms the recheck job, and a non-empty map counts as pending work.
    private var blockedUntil: LinkedHashMap<String, Long> = LinkedHashMap()
    // True while a backoff job waits. canSend refuses work until that job clears it.
    private var backingOff: Boolean = false
    // Set by deferBatch, so the next record offered in claimPendingCount starts an upload at once.
    private var probePending: Boolean = false
    // Stops restoreOutbox from claiming again until success, deferral or a recheck clears it.
    private var restoreAttempted: Boolean = false
    private var restoring: Boolean = false
    // authFailures and authSuspendedUntil mirror the outbox auth state. authConfirmed means this
    // instance holds the probe lease. authRejected is set on 401/403 until suspendAuthentication
    // or resetAuthState clears it.
    private var authFailures: Int = 0
    private var authSuspendedUntil: Long = 0L
    private var authConfirmed: Boolean = false
    private var authRejected: Boolean = false
    private var pauseJob: Job? = null
    // Base delay handed to backoffFunction. It doubles after each retry without a hint, up to the
    // batch's maxBackoffMs, and is reset to 1000 on success, expiry, exhaustion or drop.
    private var retryBackoffMs: Long = 1000L

    // Blocked after a 401/403, or while failures are recorded and no probe lease is held. Example:
    // authFailures=2 and authConfirmed=true gives false, so the probe flight may go out.
    fun isAuthBlocked(): Boolean {
        return authRejected || authFailures > 0 && !authConfirmed
    }

    // Looks for work in this order: the slot, then deferredBatches, then the paused check, then
    // the store. An existing batch returns as Ready with its flight already started under the
    // lock, and fresh records return as New with sending set. At most one expired batch is
    // collected per call.
    fun pickNextWork(): QueueWork? {
        var expired: QueuedBatch? = null
        val work: QueueWork? = synchronized(lock) {
            // This non-local return leaves pickNextWork itself; nothing has been collected yet at
            // this point.
            if (!canSend()) return null
            val now: Long = clock.elapsedRealtime()
            val head = deferredBatch
            if (head != null) {
                // The slot is emptied first and refilled below only when the batch is neither
                // expired nor ready to send.
                deferredBatch = null
                if (head.isExpired(now)) {
                    retryBackoffMs = 1000L
                    expired = head
                } else if (head.isDue(now) && !isAuthBlocked()) {
                    return@synchronized QueueWork.Ready(newFlight(head))
                } else {
                    deferredBatch = head
                }
            }
            val deferred = deferredBatches.entries.iterator()
            while (deferred.hasNext()) {
                val candidate = deferred.next().value
                if (candidate.isExpired(now)) {
                    // When the slot already yielded an expired batch, the scan stops so that only
                    // one is handled per call; later calls pick up the rest.
                    if (expired != null) break
                    deferred.remove()
                    expired = candidate
                    break
                }
                if (candidate.isDue(now) && !isAuthBlocked()) {
                    deferred.remove()
                    // A batch that is being sent no longer needs its wake-up deadline.
                    forgetBlockedBatch(candidate.batchId())
                    return@synchronized QueueWork.Ready(newFlight(candidate))
                }
            }
            // An explicit false keeps records local: prune the queue and check back later.
            if (pausedSource() == false) {
                // Because launchBackoffJob sets backingOff, canSend stays false for 30 s, and then
                // the job calls triggerUpload to check again.
                store.evictExpired(now, authWindowMs())
                if (deferredBatch != null || store.size() > 0) {
                    launchBackoffJob(30000L)
                }
                return@synchronized null
            }
            // The count is clamped to 1..64 by batchCount.
            val records = store.pollBatch(batchCount(), now, authWindowMs())
            if (records.isEmpty()) {
                val readyBatch = deferredBatch
                if (readyBatch != null) {
                    // Arms a wake-up for when the slot batch becomes due. Example: dueAt 5000 and
                    // now 4200 blocks for 800 ms. A batch already due gets 1 ms instead of a zero
                    // or negative duration.
                    blockBatch(readyBatch.batchId(), (readyBatch.dueAt() - now).coerceAtLeast(1L))
                }
                val earliest: Long? = deferredBatches.values.minOfOrNull { it.dueAt() }
                if (earliest != null) {
                    // One shared marker covers the earliest-due batch in deferredBatches.
                    blockBatch("<memory>", (earliest - now).coerceAtLeast(1L))
                }
                return@synchronized null
            }
            // Stays true until beginFlight or handlePrepareFailure, so canSend refuses parallel
            // passes meanwhile.
            sending = true
            QueueWork.New(records)
        }
        // Handled outside the lock because deferBatch calls the outbox and then takes the lock
        // itself.
        expired?.let { dropAsExpired(it) }
        return work
    }

    fun canSend(): Boolean {
        return running && !shutdown && !restoring && !sending && !flightPending && !backingOff
    }

    // Local state is cleared under the lock. The outbox is reset afterwards, outside the lock, and
    // only when something had been set; its errors are swallowed.
    fun resetAuthState() {
        val shouldClear: Boolean
        synchronized(lock) {
            shouldClear = authFailures > 0 || authConfirmed || authRejected
            authFailures = 0
            authSuspendedUntil = 0L
            authConfirmed = false
            authRejected = false
            pauseJob?.cancel()
            pauseJob = null
        }
        if (shouldClear) {
            try {
                this.outbox.resetAuthState()
            } catch (_: Throwable) {
            }
        }
    }

    // Every caller shown here holds `lock`.
    fun clearFlight() {
        flightPending = false
        flightBatch = null
        flightId = 0L
    }

    // Needs non-empty records, because first() throws otherwise; drainOutbox catches that error
    // and routes it to handlePrepareFailure. The install id comes from the first record, and
    // fallbackIdProvider is used when that id is empty. The default apiKeyProvider returns a new
    // random UUID on each call.
    fun buildPayload(records: List<QoeQueuedRecord>): QoeBatch {
        return QoeBatch(
            2,
            apiKeyProvider(),
            "android",
            appInfo.packageName,
            appInfo.appName,
            appInfo.appVersion,
            sdkVersion,
            records.first().installId.ifEmpty(fallbackIdProvider),
            "dc",
            clock.currentTimeMillis(),
            records,
        )
    }

    // Example: a source returning 0 gives 1, and one returning 100 gives 64.
    fun batchCount(): Int = batchCountSource().coerceIn(1, 64)

    // Example: a source returning 5 gives 3, and one returning 0 gives 1.
    fun maxAttempts(): Int = maxAttemptsSource().coerceIn(1, 3)

    // Used as each batch's maxBackoffMs, which caps the doubling of retryBackoffMs.
    fun cooldownMs(): Long = cooldownSource().coerceIn(1000L, 30000L)

    // The lifetime of a batch from its creation or reschedule until it counts as expired.
    fun authWindowMs(): Long = authWindowSource().coerceIn(30000L, 60000L)

    fun flushIntervalMs(): Long = flushIntervalSource().coerceIn(1000L, 60000L)

    // A persisted batch is handed back to the outbox with a 30 s epoch delay. If that is not done
    // or does not return true, the batch is kept in deferredBatches, due in 30 s and expiring
    // authWindowMs after that, with withSchedule resetting its attempts. It also sets probePending
    // and blocks the batch id for 30 s, so the recheck job wakes the pipeline.
    fun deferBatch(batch: QueuedBatch, reason: String) {
        val deferUntil: Long = clock.currentTimeMillis() + 30000L
        var deferred: Boolean = false
        if (batch.isPersisted()) {
            deferred = runCatching { outbox.releaseClaim(batch.batchId(), deferUntil) }.getOrDefault(false)
        }
        var dropped: QueuedBatch? = null
        synchronized(lock) {
            val monotonicDefer: Long = clock.elapsedRealtime() + 30000L
            if (!deferred) {
                deferredBatches.put(batch.batchId(), batch.withSchedule(
                    saturatingAdd(monotonicDefer, authWindowMs()),
                    maxAttempts(),
                    cooldownMs(),
                    monotonicDefer
                ))
                // Re-putting an existing key does not change LinkedHashMap insertion order, so the
                // oldest first insertion is evicted.
                if (deferredBatches.size > 32) {
                    val first = deferredBatches.entries.iterator().next()
                    dropped = first.value
                    deferredBatches.remove(first.key)
                    forgetBlockedBatch(first.key)
                }
            }
            restoreAttempted = false
            probePending = true
            if (running && !shutdown) {
                blockBatch(batch.batchId(), 30000L)
            }
        }
        val droppedBatch = dropped
        if (droppedBatch != null) {
            // Counted under RETRY_EXPIRED whatever the reason for the eviction.
            telemetry.recordDropped(QoeMetric.RETRY_EXPIRED, droppedBatch.recordCount())
            Logger.warn("QoeUploader", "drop oldest in-memory deferred qoe batch: batchId=${droppedBatch.batchId()}")
        }
        Logger.warn("QoeUploader", "defer qoe batch: batchId=${batch.batchId()}, reason=$reason")
    }

    // retryAt is never earlier than authSuspendedUntil. Example: now=1000, delayMs=1 and suspended
    // until 601000 give retryAt=601000. A persisted batch is rescheduled in the outbox; otherwise
    // it goes into deferredBatches.
    private fun scheduleRetry(batch: QueuedBatch, delayMs: Long = 1L) {
        val epochNow: Long = clock.currentTimeMillis()
        val retryAt: Long = synchronized(lock) {
            maxOf(authSuspendedUntil, saturatingAdd(epochNow, delayMs))
        }
        var rescheduled: Boolean = false
        if (batch.isPersisted()) {
            rescheduled = runCatching { outbox.rescheduleBatch(batch.batchId(), retryAt) }.getOrDefault(false)
        }
        synchronized(lock) {
            if (!rescheduled) {
                // Converts the epoch delay into an elapsedRealtime schedule. In the example above,
                // the batch is due 600000 ms from now and expires authWindowMs later.
                val nextAttemptDelay: Long = (retryAt - epochNow).coerceAtLeast(1L)
                deferredBatches.put(batch.batchId(), batch.withSchedule(
                    saturatingAdd(clock.elapsedRealtime() + nextAttemptDelay, authWindowMs()),
                    maxAttempts(),
                    cooldownMs(),
                    clock.elapsedRealtime() + nextAttemptDelay
                ))
                // Trims to 32 entries from the oldest without telemetry, unlike deferBatch.
                while (deferredBatches.size > 32) {
                    deferredBatches.remove(deferredBatches.entries.first().key)
                }
            }
            restoreAttempted = false
        }
    }

    // Offers the record to the store and returns the new queue size, or null after shutdown or
    // when the store refuses it. An upload starts when probePending was set, when the queue
    // reaches batchCount, or when the record asks for it. Example with batchCount 20: the 20th
    // queued record starts one.
    fun claimPendingCount(record: QoeRecord): Int? {
        // Read before taking the lock, so the provider never runs while the lock is held.
        val contextId: String = fallbackIdProvider()
        var immediate: Boolean = false
        val queueSize: Int?
        synchronized(lock) {
            if (!shutdown && store.offer(record, clock.elapsedRealtime(), contextId)) {
                startFlushLoop()
                if (probePending) {
                    probePending = false
                    immediate = true
                }
                queueSize = store.size()
            } else {
                queueSize = null
            }
        }
        if (queueSize == null) {
            return null
        }
        if (immediate || (queueSize >= batchCount() || record.shouldFlushImmediately())) {
            triggerUpload()
        }
        return queueSize
    }

    // Callers hold `lock`. The uploadJob null check keeps this to one loop. The loop waits one
    // interval, triggers a drain, and ends itself once no pending work is left or once uploadJob
    // no longer points to it.
    fun startFlushLoop() {
        if (uploadEnabled && running && !shutdown && uploadJob == null) {
            uploadJob = scope.launch {
                val self = coroutineContext[Job]
                clock.delay(flushIntervalMs())
                while (true) {
                    triggerUpload()
                    val shouldContinue: Boolean = synchronized(lock) {
                        // A loop replaced after cancelAll and start neither continues nor clears
                        // the newer loop's job.
                        if (uploadJob == self) {
                            if (hasPendingWork()) {
                                true
                            } else {
                                uploadJob = null
                                false
                            }
                        } else {
                            false
                        }
                    }
                    if (!shouldContinue) break
                    clock.delay(flushIntervalMs())
                }
            }
        }
    }

    // Clamps at Long.MAX_VALUE instead of wrapping. Example: a=MAX-10 and b=60000 gives MAX_VALUE,
    // so a far deadline never turns negative.
    fun saturatingAdd(a: Long, b: Long): Long {
        if (a > Long.MAX_VALUE - b) return Long.MAX_VALUE
        return a + b
    }

    // Clears the flight only when the id matches the current pending flight. False means the
    // result is stale or a duplicate.
    fun completeFlight(id: Long): Boolean {
        synchronized(lock) {
            if (flightId == id && flightPending) {
                clearFlight()
                return true
            }
            return false
        }
    }

    // Clears sending and decides the fate of a freshly prepared batch under the lock. After
    // shutdown a persisted batch is released; while stopped it is parked in the slot; an expired
    // batch is dropped; under an auth block it is rescheduled; otherwise its flight starts. Side
    // effects run outside the lock.
    fun beginFlight(batch: QueuedBatch): FlightStart {
        var startAfterExpiry: Boolean = false
        var prepared: Flight? = null
        var persistFallback: Boolean = false
        var shouldDefer: Boolean = false
        synchronized(lock) {
            sending = false
            if (shutdown) {
                persistFallback = batch.isPersisted()
            } else if (!running) {
                deferredBatch = batch
            } else if (batch.isExpired(clock.elapsedRealtime())) {
                startAfterExpiry = true
            } else if (isAuthBlocked()) {
                shouldDefer = true
            } else {
                prepared = newFlight(batch)
            }
        }
        if (startAfterExpiry) {
            dropAsExpired(batch)
            triggerUpload()
        }
        if (persistFallback) {
            // Releasing with the current time makes the batch claimable again right away.
            runCatching { outbox.releaseClaim(batch.batchId(), clock.currentTimeMillis()) }
        }
        if (shouldDefer) {
            scheduleRetry(batch)
            return FlightStart.DeferredForAuthentication
        }
        return prepared?.let { FlightStart.Ready(it) } ?: FlightStart.None
    }

    // One drain pass. It exits early when no in-memory work exists and the outbox reports no
    // attempt time. Otherwise it refreshes auth from the outbox, tries to restore one stored batch
    // into the slot, and then sends whatever pickNextWork returns.
    fun drainOutbox() {
        val hasReservedWork: Boolean
        synchronized(lock) {
            hasReservedWork = hasPendingWork()
        }
        if (!hasReservedWork && !hasStoredWork()) {
            return
        }
        refreshAuthState()
        restoreOutbox()
        val work = pickNextWork() ?: return
        when (work) {
            is QueueWork.Ready -> encodeAndSend(work.flight)
            is QueueWork.New -> {
                // The new batch expires authWindowMs from now and is due at once.
                val prepared = runCatching {
                    val payload = buildPayload(work.records)
                    val body = encoder.encode(payload)
                    QueuedBatch(
                        payload,
                        saturatingAdd(clock.elapsedRealtime(), authWindowMs()),
                        maxAttempts(),
                        cooldownMs(),
                        body,
                        nextAttemptAt = clock.elapsedRealtime(),
                    )
                }.getOrElse { error ->
                    handlePrepareFailure(work.records, error)
                    // Leaves drainOutbox; handlePrepareFailure has already cleared sending.
                    return
                }
                try {
                    // persist needs the encoded body, which is set in this constructor. If enqueue
                    // throws, the batch stays unpersisted and exists in memory only.
                    prepared.setPersisted(outbox.enqueue(prepared.persist(clock.currentTimeMillis())))
                } catch (error: Throwable) {
                    Logger.error(
                        "QoeUploader",
                        "persist qoe batch failed, continue in memory: ${error.javaClass.simpleName}",
                    )
                }
                when (val flightCheck = beginFlight(prepared)) {
                    is FlightStart.Ready -> encodeAndSend(flightCheck.flight)
                    // beginFlight has already moved the batch into scheduleRetry, and this starts
                    // another pass to look for further work.
                    FlightStart.DeferredForAuthentication -> triggerUpload()
                    FlightStart.None -> Unit
                }
            }
        }
    }

    // Ignores stale results, resets auth for any response that reached the server with a non-auth
    // status, and then classifies the result under the lock and acts on it outside the lock.
    fun handleUploadResult(
        id: Long,
        batch: QueuedBatch,
        code: Int,
        message: String?,
        retryAfterMs: Long?
    ) {
        synchronized(lock) {
            if (flightId != id || !flightPending) return
        }
        // The local 400 "encode failed: ..." and 413 "payload_too_large" from encodeAndSend are
        // not server answers, so they leave the auth state as it is.
        if (code >= 100 && code != 401 && code != 403 &&
            message != "payload_too_large" && message?.startsWith("encode failed: ") != true
        ) {
            resetAuthState()
        }
        val decision: RetryDecision = synchronized(lock) {
            // Checked again because the lock was released while resetAuthState ran.
            if (flightId != id || !flightPending) return
            val remaining: Long = batch.expiresAt() - clock.elapsedRealtime()
            // A transport-level failure (negative code) during an auth probe means the probe
            // proved nothing, so suspension is extended by 30 s.
            val probeUnconfirmed: Boolean = code < 0 && authFailures > 0 && authConfirmed
            when {
                // Order matters: expiry wins over everything, then 401/403, then the probe case,
                // then the retry rules.
                remaining <= 0L -> {
                    deferredBatch = null
                    retryBackoffMs = 1000L
                    clearFlight()
                    RetryDecision.Expired
                }

                code == 401 || code == 403 -> {
                    deferredBatch = null
                    backingOff = false
                    backoffJob?.cancel()
                    backoffJob = null
                    authRejected = true
                    clearFlight()
                    RetryDecision.AuthenticationRejected
                }

                probeUnconfirmed -> {
                    deferredBatch = null
                    authConfirmed = false
                    authSuspendedUntil = maxOf(authSuspendedUntil, saturatingAdd(clock.currentTimeMillis(), 30000L))
                    clearFlight()
                    RetryDecision.AuthenticationProbeUnconfirmed
                }

                // attempts is raised in encodeAndSend before each send. With maxAttempts 3, a
                // failed third send sees attempts=3 and is exhausted.
                isRetryableFailure(code, message) && batch.attempts() >= batch.maxAttempts() -> {
                    deferredBatch = null
                    retryBackoffMs = 1000L
                    clearFlight()
                    RetryDecision.AttemptsExhausted
                }

                isRetryableFailure(code, message) -> {
                    // The batch stays in the slot. When the backoff job clears backingOff,
                    // pickNextWork finds it due and sends it again.
                    deferredBatch = batch
                    val hintedDelay: Long? = if (retryAfterMs != null && retryAfterMs > 0L) retryAfterMs else null
                    // Example: retryBackoffMs 1000 with no hint gives a random 1..1000 ms from
                    // jitteredDelay, and the base becomes 2000. A hint of 5000 with remaining 3000
                    // gives 3000 and leaves the base unchanged.
                    val delayMs: Long = minOf(hintedDelay ?: backoffFunction(retryBackoffMs), remaining)
                        .coerceAtLeast(1L)
                    if (hintedDelay == null) {
                        retryBackoffMs = doubleBackoff(retryBackoffMs, batch.maxBackoffMs())
                    }
                    backingOff = true
                    clearFlight()
                    RetryDecision.Retry(delayMs)
                }

                // Other 4xx codes and every remaining non-retryable code are both dropped as
                // poison.
                code in 400..499 -> {
                    retryBackoffMs = 1000L
                    clearFlight()
                    RetryDecision.DropPoison
                }

                else -> {
                    retryBackoffMs = 1000L
                    clearFlight()
                    RetryDecision.DropPoison
                }
            }
        }
        when (decision) {
            is RetryDecision.DropPoison -> {
                // The batch is deleted from the outbox and its block deadline is removed before
                // the next pass.
                runCatching { outbox.deleteBatch(batch.batchId()) }
                synchronized(lock) {
                    forgetBlockedBatch(batch.batchId())
                }
                telemetry.recordRejectedBatch()
                telemetry.recordDropped(QoeMetric.POISON_BATCH, batch.recordCount())
                Logger.error("QoeUploader", "drop qoe poison batch: batchId=${batch.batchId()}, code=$code, message=${message.orEmpty()}")
                triggerUpload()
            }

            is RetryDecision.Expired -> {
                dropAsExpired(batch)
                triggerUpload()
            }

            is RetryDecision.AttemptsExhausted -> {
                dropAsExhausted(batch)
                triggerUpload()
            }

            is RetryDecision.AuthenticationRejected -> {
                // suspendAuthentication runs first, so scheduleRetry's retryAt already reflects
                // the new authSuspendedUntil.
                val state = suspendAuthentication()
                scheduleRetry(batch)
                onAuthSuspended()
                telemetry.logSummary("authentication_suspended")

                Logger.warn(
                    "QoeUploader",
                    "suspend qoe HTTP after authentication rejection: batchId=${batch.batchId()}, code=$code, failures=${state.failureCount}, until=${state.suspendedUntilMs}"
                )

                triggerUpload()
            }

            is RetryDecision.AuthenticationProbeUnconfirmed -> {
                // The batch retries in 30 s, and a wake-up is scheduled for the same time.
                scheduleRetry(batch, 30000L)
                schedulePause(30000L)
            }

            is RetryDecision.Retry -> {
                telemetry.recordRetriedBatch()
                Logger.warn(
                    "QoeUploader",
                    "retry qoe batch: batchId=${batch.batchId()}, code=$code, delayMs=${decision.delayMs}"
                )
                scheduleBackoff(decision.delayMs)
            }
        }
    }

    // The polled records are counted as dropped; nothing here puts them back into the store.
    fun handlePrepareFailure(records: List<QoeQueuedRecord>, throwable: Throwable) {
        synchronized(lock) {
            sending = false
        }
        telemetry.recordDropped(QoeMetric.PREPARATION_FAILED, records.size)
        telemetry.recordRejectedBatch()
        Logger.error(
            "QoeUploader",
            "prepare qoe batch failed: ${throwable.javaClass.simpleName}"
        )
        triggerUpload()
    }

    // completeFlight lets through only the current flight, so duplicate or stale successes return
    // here. A parse or listener failure is only logged and does not undo the success.
    fun handleUploadSuccess(id: Long, batchId: String, responseBody: String) {
        if (!completeFlight(id)) return
        resetAuthState()
        runCatching {
            val parsed = parser.parse(responseBody)
            listener?.onResponse(parsed)
        }.onFailure { error ->
            Logger.warn(
                "QoeUploader",
                "parse qoe upload response failed: ${error.message}"
            )
        }
        synchronized(lock) {
            retryBackoffMs = 1000L
        }
        telemetry.recordSucceededBatch()
        runCatching { outbox.deleteBatch(batchId) }

        synchronized(lock) {
            restoreAttempted = false
            forgetBlockedBatch(batchId)
        }

        // Claims the next stored batch straight away, since restoreAttempted was just cleared.
        restoreOutbox()
        telemetry.logSummary("batch_success")

        Logger.debug("QoeUploader", "qoe batch uploaded: batchId=${batchId}")

        triggerUpload()
    }

    // Callers hold `lock`. Any true term keeps the flush loop running.
    fun hasPendingWork(): Boolean {
        return store.size() > 0 || sending || flightPending || restoring || deferredBatch != null || backingOff || this.deferredBatches.isNotEmpty() || blockedUntil.isNotEmpty()
    }

    // Negative codes stand for transport failures, as encodeAndSend reports -1. A 409 is retried
    // only with the message "batch_in_progress".
    fun isRetryableFailure(code: Int, message: String?): Boolean {
        return code == 408 || (code == 409 && message == "batch_in_progress") ||
                code == 425 || code == 429 || code < 0 || code >= 500
    }

    // Example: current 16000 with cap 30000 gives 30000.
    fun doubleBackoff(current: Long, cap: Long): Long {
        return (current * 2).coerceAtMost(cap)
    }

    // Records telemetry and then passes the batch to deferBatch, which releases it to the outbox
    // or queues it again with a fresh 30 s schedule and attempts reset to 0.
    fun dropAsExhausted(batch: QueuedBatch) {
        telemetry.recordDropped(QoeMetric.RETRY_ATTEMPTS_EXHAUSTED, batch.recordCount())
        deferBatch(batch, "max attempts=${batch.attempts()}")
    }

    // Same path as dropAsExhausted, under a different metric and reason.
    fun dropAsExpired(batch: QueuedBatch) {
        telemetry.recordDropped(QoeMetric.RETRY_EXPIRED, batch.recordCount())
        deferBatch(batch, "retry window expired")
    }

    // Merges the outbox auth state by taking maxima; an outbox with no failures clears local
    // failures, but authRejected stays as it is. While a suspension is still running, it schedules
    // a wake-up for its end. Otherwise it tries for a 30 s probe lease and waits 30 s when it does
    // not get one. Example: suspended until 10000 and observed at 4000 gives a 6000 ms wake-up.
    fun refreshAuthState() {
        val observedAt: Long = clock.currentTimeMillis()

        runCatching { outbox.authState }
            .onFailure { error ->
                Logger.error("QoeUploader", "read qoe auth state failed: ${error.javaClass.simpleName}")
            }
            .getOrNull()
            ?.let { persisted ->
                synchronized(lock) {
                    if (persisted.hasFailures()) {
                        authFailures = maxOf(authFailures, persisted.failureCount)
                        authSuspendedUntil = maxOf(authSuspendedUntil, persisted.suspendedUntilMs)
                    } else {
                        authFailures = 0
                        authSuspendedUntil = 0L
                        authConfirmed = false
                    }
                }
            }

        val state = synchronized(lock) {
            AuthenticationState(authFailures, authSuspendedUntil)
        }

        if (state.hasFailures()) {
            if (state.suspendedUntilMs > observedAt) {
                schedulePause(state.suspendedUntilMs - observedAt)
                return
            }

            val claimed = runCatching {
                outbox.acquireAuthProbe(observedAt, 30000L)
            }.onFailure { error ->
                Logger.error(
                    "QoeUploader",
                    "claim qoe auth probe failed: ${error.javaClass.simpleName}"
                )
            }.getOrDefault(false)

            synchronized(lock) {
                authConfirmed = claimed
            }

            if (!claimed) {
                schedulePause(30000L)
            }
        }
    }

    // cancelAll runs first, so an in-flight batch moves into the slot and, when persisted, is
    // released below with the current time. In-memory-only batches in deferredBatches are
    // discarded.
    fun shutdown() {
        cancelAll()

        val persistedBatchIds: List<String>

        synchronized(lock) {
            shutdown = true

            persistedBatchIds = buildList {
                deferredBatch
                    ?.takeIf { it.isPersisted() }
                    ?.let { add(it.batchId()) }
            }

            deferredBatch = null
            deferredBatches.clear()
            blockedUntil.clear()
        }

        val now = clock.currentTimeMillis()

        persistedBatchIds.forEach { batchId ->
            runCatching { outbox.releaseClaim(batchId, now) }
        }
    }

    // Caller holds `lock`. The timer is rescheduled only when an entry was actually removed.
    fun forgetBlockedBatch(batchId: String) {
        if (blockedUntil.remove(batchId) != null) {
            rescheduleAuthRecheck()
        }
    }

    // Claims at most one stored batch into the empty slot. When nothing is claimable, it reads the
    // earliest attempt time and blocks "<store>" until then, so the recheck job calls again.
    fun restoreOutbox() {
        synchronized(lock) {
            if (isAuthBlocked() || restoreAttempted || restoring || shutdown || flightPending || sending || deferredBatch != null) {
                return
            }
            restoreAttempted = true
            restoring = true
        }
        val now: Long = clock.currentTimeMillis()
        val restored: StoredQoeBatch? = runCatching { outbox.claimNextBatch(now) }.onFailure { error ->
            Logger.error(
                "QoeUploader",
                "restore qoe outbox failed: ${error.javaClass.simpleName}"
            )
        }.getOrNull()

        if (restored == null) {
            val deadline: Long? = runCatching { outbox.earliestAttemptAtMs(now) }.onFailure { error ->
                Logger.error("QoeUploader", "read qoe outbox deadline failed: ${error.javaClass.simpleName}")
            }.getOrNull()

            synchronized(lock) {
                restoring = false
                restoreAttempted = false
                if (deadline != null && running && !shutdown) {
                    blockBatch("<store>", (deadline - now).coerceAtLeast(1L))
                }
            }
            return
        }
        synchronized(lock) {
            // A claimed batch no longer needs its own deadline or the store marker.
            blockedUntil.remove(restored.batchId)
            blockedUntil.remove("<store>")
            rescheduleAuthRecheck()
            if (deferredBatch == null && !flightPending && !sending) {
                // A restored batch has no payload, only the stored body. It gets a fresh
                // authWindowMs expiry and is due now.
                deferredBatch = QueuedBatch.fromOutboxRecord(
                    restored,
                    saturatingAdd(clock.elapsedRealtime(), authWindowMs()),
                    maxAttempts(),
                    cooldownMs(),
                    clock.elapsedRealtime()
                )
            }
            restoring = false
        }
    }

    // Holds one wake-up at a time, and each call replaces the previous one. When it fires it only
    // starts a drain pass, which re-reads the auth state.
    fun schedulePause(delayMs: Long) {
        synchronized(lock) {
            pauseJob?.cancel()
            pauseJob = scope.launch {
                clock.delay(delayMs.coerceAtLeast(1L))
                synchronized(lock) {
                    pauseJob = null
                }
                triggerUpload()
            }
        }
    }

    // Caller holds `lock`. A second call for the same id replaces its deadline.
    fun blockBatch(batchId: String, durationMs: Long) {
        blockedUntil.put(batchId, saturatingAdd(clock.elapsedRealtime(), durationMs))
        rescheduleAuthRecheck()
    }

    // Caller holds `lock`. One timer follows the earliest deadline and is kept when it is already
    // armed for that same deadline. On firing it drops every elapsed entry, clears probePending
    // and restoreAttempted, re-arms for the next deadline and starts a drain.
    fun rescheduleAuthRecheck() {
        if (!running || shutdown) return
        val deadline: Long? = this.blockedUntil.values.minOrNull()
        val existing = authRecheckJob
        if (deadline == null) {
            existing?.cancel()
            authRecheckJob = null
            authRecheckDeadline = null
            return
        }
        if (existing != null && existing.isActive && authRecheckDeadline == deadline) {
            return
        }
        authRecheckJob?.cancel()
        authRecheckDeadline = deadline
        authRecheckJob = scope.launch {
            clock.delay((deadline - clock.elapsedRealtime()).coerceAtLeast(1L))
            val fired: Boolean = synchronized(lock) {
                // A job whose deadline has since been replaced does nothing.
                if (authRecheckDeadline == deadline) {
                    val currentAt: Long = clock.elapsedRealtime()
                    blockedUntil.entries.removeAll { it.value <= currentAt }
                    authRecheckJob = null
                    authRecheckDeadline = null
                    probePending = false
                    restoreAttempted = false
                    rescheduleAuthRecheck()
                    true
                } else {
                    false
                }
            }
            if (fired) {
                triggerUpload()
            }
        }
    }

    // Takes the lock that launchBackoffJob needs its caller to hold.
    fun scheduleBackoff(delayMs: Long) {
        synchronized(lock) {
            launchBackoffJob(delayMs)
        }
    }

    // Caller holds `lock`. Only a job that still finds backingOff set, and no shutdown, clears the
    // flag and resumes; cancelAll clears the flag so that older jobs stay inert.
    fun launchBackoffJob(delayMs: Long) {
        backoffJob?.cancel()
        backingOff = true
        backoffJob = scope.launch {
            clock.delay(delayMs)
            val resumed: Boolean = synchronized(lock) {
                if (!shutdown && backingOff) {
                    backingOff = false
                    backoffJob = null
                    true
                } else {
                    false
                }
            }
            if (resumed) {
                triggerUpload()
            }
        }
    }

    // Does nothing after shutdown. It starts the flush loop for leftover work, re-arms the recheck
    // timer and launches a first drain pass.
    fun start() {
        synchronized(lock) {
            if (shutdown) return
            running = true
            if (hasPendingWork()) {
                startFlushLoop()
            }
            rescheduleAuthRecheck()
        }
        scope.launch {
            // Touch the id provider once before the first upload attempt.
            runCatching { fallbackIdProvider() }
            triggerUpload()
        }
    }

    // Caller holds `lock`. Example: nextFlightId 1 gives flight 1 and leaves 2 for the next one.
    fun newFlight(batch: QueuedBatch): Flight {
        val id: Long = nextFlightId
        nextFlightId = 1L + id
        flightPending = true
        flightId = id
        flightBatch = batch
        return Flight(id, batch)
    }

    // Stops every timer and moves an interrupted flight into the slot. Because flightId is reset
    // to 0, the late callback of that flight is ignored.
    fun cancelAll() {
        synchronized(lock) {
            running = false
            this.uploadJob?.cancel()
            this.uploadJob = null
            this.backoffJob?.cancel()
            this.backoffJob = null
            backingOff = false
            this.authRecheckJob?.cancel()
            this.authRecheckJob = null
            authRecheckDeadline = null
            probePending = false
            this.pauseJob?.cancel()
            this.pauseJob = null
            if (flightPending) {
                val preserved: QueuedBatch? = flightBatch
                // If no flight batch was kept, the existing slot content stays.
                deferredBatch = preserved ?: deferredBatch
                clearFlight()
            }
        }
    }

    // A failed read counts as stored work, so an unreadable outbox does not stop draining.
    fun hasStoredWork(): Boolean {
        return runCatching { outbox.earliestAttemptAtMs(clock.currentTimeMillis()) != null }.getOrDefault(true)
    }

    // Records one more auth failure, in the outbox when possible and otherwise locally, applies
    // it, and moves every in-memory deferred batch to the end of the suspension. Clearing
    // authRejected still leaves isAuthBlocked true, because authFailures>0 and
    // authConfirmed=false.
    fun suspendAuthentication(): AuthenticationState {
        val observedAt = clock.currentTimeMillis()
        // Each step gets ±10% jitter, so 600000 becomes 540000..660000.
        val stepsMs: LongArray = RETRY_DELAYS_MS.map { jitterFunction(it) }.toLongArray()
        val persisted = runCatching {
            outbox.recordAuthFailure(observedAt, stepsMs)
        }.onFailure { error ->
            Logger.error(
                "QoeUploader",
                "persist qoe auth suspension failed: ${error.javaClass.simpleName}"
            )
        }.getOrNull()
        val state = persisted ?: synchronized(lock) {
            val failureCount = (authFailures + 1).coerceAtMost(Int.MAX_VALUE)
            AuthenticationState(
                failureCount,
                saturatingAdd(observedAt, stepsMs[(failureCount - 1).coerceIn(0, stepsMs.lastIndex)]),
            )
        }
        synchronized(lock) {
            authFailures = state.failureCount
            authSuspendedUntil = state.suspendedUntilMs
            authConfirmed = false
            authRejected = false

            // Converts the epoch suspension end into elapsedRealtime for the in-memory schedules.
            val suspendedUntilElapsed = saturatingAdd(
                clock.elapsedRealtime(),
                (state.suspendedUntilMs - observedAt).coerceAtLeast(1L),
            )
            for (entry in deferredBatches.entries) {
                entry.setValue(entry.value.withSchedule(
                    saturatingAdd(suspendedUntilElapsed, authWindowMs()),
                    maxAttempts(),
                    cooldownMs(),
                    suspendedUntilElapsed,
                ))
            }
        }
        schedulePause((state.suspendedUntilMs - observedAt).coerceAtLeast(1L))
        return state
    }

    // Each call launches its own coroutine; overlapping passes are held off by the flags checked
    // in canSend. The finally block restarts the flush loop while work remains, even when
    // drainOutbox throws.
    fun triggerUpload() {
        scope.launch {
            try {
                drainOutbox()
            } finally {
                synchronized(lock) {
                    if (hasPendingWork()) {
                        startFlushLoop()
                    }
                }
            }
        }
    }

    // Reuses a cached encoded body, which restored batches always carry. An encode error is
    // reported as a local 400 and an oversized body as 413; neither is retryable, so both end as
    // DropPoison. Then it raises attempts under the lock and sends.
    fun encodeAndSend(f: Flight) {
        val body: String
        try {
            body = f.prepared.encoded() ?: encoder.encode(requireNotNull(f.prepared.payload())).also { encoded ->
                f.prepared.setEncodedBody(encoded)
            }
        } catch (e: Throwable) {
            Logger.error("QoeUploader", "encode qoe batch failed: ${e.message}")
            handleUploadResult(
                f.id,
                f.prepared,
                400,
                "encode failed: ${e.message.orEmpty()}",
                null
            )
            return
        }
        val payloadBytes: Int = body.toByteArray(Charsets.UTF_8).size
        // Example: a UTF-8 body of 131073 bytes goes down the 413 path and is deleted from the
        // outbox.
        if (payloadBytes > 131072) {
            handleUploadResult(f.id, f.prepared, 413, "payload_too_large", null)
            return
        }
        var immediateAttemptsExhausted: Boolean = false
        synchronized(lock) {
            // The flight may have been cleared by cancelAll while the body was being encoded.
            if (flightId != f.id || !flightPending) return
            // A batch already at its limit is never sent again.
            if (f.prepared.attempts() >= f.prepared.maxAttempts()) {
                retryBackoffMs = 1000L
                clearFlight()
                immediateAttemptsExhausted = true
            } else {
                f.prepared.setAttempts(f.prepared.attempts() + 1)
            }
        }
        if (immediateAttemptsExhausted) {
            dropAsExhausted(f.prepared)
            triggerUpload()
            return
        }
        val responseReceived = AtomicBoolean(false)
        val listener =
            UploadResponseCallback(
                called = responseReceived,
                owner = this@QoeUploadPipeline,
                flight = f
            )
        try {
            transportProvider().send(body, listener)
        } catch (e: Throwable) {
            // When the callback already answered before send threw, the exception is ignored;
            // exactly one of the two reports the result.
            if (responseReceived.compareAndSet(false, true)) {
                scope.launch {
                    handleUploadResult(f.id, f.prepared, -1, e.message, null)
                }
            }
        }
    }

    // New carries fresh records still to be built into a batch; Ready carries an existing batch
    // whose flight was started under the lock.
    sealed class QueueWork {
        data class New(val records: List<QoeQueuedRecord>) : QueueWork()
        data class Ready(val flight: Flight) : QueueWork()
    }

    // Outcome of beginFlight; None covers shutdown, stopped and expired batches.
    sealed class FlightStart {
        data class Ready(val flight: Flight) : FlightStart()
        data object DeferredForAuthentication : FlightStart()
        data object None : FlightStart()
    }

    // Pairs a batch with the flight id that its callbacks must match.
    data class Flight(val id: Long, val prepared: QueuedBatch)

    // Shares the AtomicBoolean with encodeAndSend, so only the first report counts. The handlers
    // run on the pipeline's scope, not on the transport's thread.
    class UploadResponseCallback(
        val called: AtomicBoolean,
        val owner: QoeUploadPipeline,
        val flight: Flight,
    ) : ResultCallback {
        override fun onSuccess(body: String) {
            if (!called.compareAndSet(false, true)) return
            owner.scope.launch {
                owner.handleUploadSuccess(flight.id, flight.prepared.batchId(), body)
            }
        }

        override fun onFailure(
            code: Int,
            message: String?,
            retryAfterMs: Long?
        ) {
            if (!called.compareAndSet(false, true)) return
            owner.scope.launch {
                owner.handleUploadResult(flight.id, flight.prepared, code, message, retryAfterMs)
            }
        }
    }

    // Either payload-backed (freshly built) or stored (payload null, with id, body and count taken
    // from the outbox). expiresAt and nextAttemptAt are elapsedRealtime values.
    class QueuedBatch(
        private val payload: QoeBatch?,
        private val expiresAt: Long,
        private val maxAttempts: Int,
        private val maxBackoffMs: Long,
        @Volatile private var encodedBody: String? = null,
        private var attempts: Int = 0,
        private val nextAttemptAt: Long,
        private var persisted: Boolean = false,
        private val storedBatchId: String? = null,
        private val storedRecordCount: Int = 0,
    ) {
        companion object {
            fun fromOutboxRecord(
                f: StoredQoeBatch,
                expiresAt: Long,
                maxAttempts: Int,
                maxBackoffMs: Long,
                nextAttemptAt: Long
            ): QueuedBatch {
                return QueuedBatch(
                    null,
                    expiresAt,
                    maxAttempts,
                    maxBackoffMs,
                    f.payload,
                    nextAttemptAt = nextAttemptAt,
                    persisted = true,
                    storedBatchId = f.batchId,
                    storedRecordCount = f.eventCount,
                )
            }
        }

        /**
         * Throws when neither a payload nor a stored id is present.
         */
        fun batchId(): String = payload?.batchId ?: checkNotNull(storedBatchId)

        fun isPersisted(): Boolean = persisted

        fun encoded(): String? = encodedBody

        fun payload(): QoeBatch? = payload

        fun attempts(): Int = attempts

        fun maxAttempts(): Int = maxAttempts

        fun maxBackoffMs(): Long = maxBackoffMs

        fun setAttempts(n: Int) { attempts = n }

        fun setEncodedBody(s: String) { this.encodedBody = s }

        fun setPersisted(p: Boolean) { this.persisted = p }

        /**
         * Stored batches report the outbox's event count.
         */
        fun recordCount(): Int = payload?.events?.size ?: storedRecordCount

        fun expiresAt(): Long = expiresAt

        fun dueAt(): Long = nextAttemptAt

        /**
         * The bound is inclusive: now equal to expiresAt counts as expired, just as isDue counts
         * now equal to nextAttemptAt as due.
         */
        fun isExpired(now: Long): Boolean = now >= expiresAt

        fun isDue(now: Long): Boolean = now >= nextAttemptAt

        /**
         * Copies the batch with attempts reset to 0 while keeping its body, persisted flag and
         * stored fields.
         */
        fun withSchedule(
            expiresAt: Long,
            maxAttempts: Int,
            maxBackoffMs: Long,
            nextAttemptAt: Long,
        ): QueuedBatch {
            return QueuedBatch(
                payload,
                expiresAt,
                maxAttempts,
                maxBackoffMs,
                encodedBody,
                0,
                nextAttemptAt,
                persisted,
                storedBatchId,
                storedRecordCount,
            )
        }

        fun persist(now: Long): StoredQoeBatch {
            // Session end or terminal records rank highest, plain events lowest.
            val priority: Int = payload?.events?.maxOfOrNull { record ->
                val event = record.record
                when {
                    event.type == EventType.SESSION_END || event.isError() -> 3
                    event.type == EventType.SESSION_START -> 2
                    event.type == EventType.EVENT -> 1
                    else -> 0
                }
            } ?: 0
            // Example: a batch holding a SESSION_START and plain EVENTs has priority 2 and is kept
            // for 86400000 ms; a batch whose events match no listed case is kept for 600000 ms.
            val retentionMs: Long = when (priority) {
                0 -> 600000L
                1 -> 3600000L
                else -> 86400000L
            }
            val id = batchId()
            // Throws when called before the body is encoded.
            val body = checkNotNull(encodedBody)
            return StoredQoeBatch(id, body, recordCount(), now, now + retentionMs, now, priority)
        }
    }

    companion object {
        /**
         * Suspension steps of 10, 20, 40 and 60 minutes, chosen by failure count and jittered by
         * jitterFunction.
         */
        private val RETRY_DELAYS_MS: LongArray = longArrayOf(
            600000L,
            1200000L,
            2400000L,
            3600000L,
        )

        /**
         * Uniform over 0..maxDelayMs, then raised to at least 1. Example: 1000 gives 1..1000, and
         * 0 gives 1.
         */
        fun jitteredDelay(maxDelayMs: Long): Long {
            return ThreadLocalRandom.current().nextLong(maxDelayMs + 1).coerceAtLeast(1L)
        }

        /**
         * Example: 5 gives range 1 and results 4..6.
         */
        fun tenPercentJitter(delayMs: Long): Long {
            val jitterRange = (delayMs / 10).coerceAtLeast(1L)
            return delayMs + ThreadLocalRandom.current().nextLong(-jitterRange, jitterRange + 1)
        }
    }

    // Result of classifying a failed upload in handleUploadResult, each case handled by its own
    // branch there.
    sealed class RetryDecision {
        data object AttemptsExhausted : RetryDecision()

        data object AuthenticationProbeUnconfirmed : RetryDecision()

        data object AuthenticationRejected : RetryDecision()

        data object DropPoison : RetryDecision()

        data object Expired : RetryDecision()

        data class Retry(val delayMs: Long) : RetryDecision()
    }
}
