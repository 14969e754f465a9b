/*
 * Runs the SDK's work on separate lanes: install attribution on the coordinator's executor, wake
 * links on a wake thread, event enqueueing and delivery on an event thread, session timers on a
 * session thread and stored-session writes on a storage thread. installAsync, awaitInstall,
 * handleWakeUp and the report calls check the closed flag first and answer with a closed error
 * once it is set. Caller callbacks are posted to the main thread. Sessions begin through
 * ActivityTracker under stateLock, handleOutcome and resetTimers start and end them, and each
 * reported session is enqueued as an app_session event followed by a flush of sessionReporter.
 * startWorkers registers lifecycle and network observers; unregisterObservers removes them and
 * cancels delivery.
 */
package app.install

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.installplus.sdk.android.InstallPlusSdk
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The running engine behind [InstallPlusSdk]: install attribution on the install lane, wake links
 * through [WakeGate], events through [EventReporter] and [DeliveryScheduler], and app sessions
 * from [LifecycleTracker] into [ActivityTracker].
 */
internal class InstallSessionManager(
    private val context: Context,
    private val application: Application?,
    val configuration: InstallPlusSdk.Configuration,
    private val identityStore: SdkIdentityStore,
    val installService: AttributionCoordinator,
    private val eventReporter: EventReporter,
    private val openResolver: OpenResolver,
    private val activityLaunchTracker: ActivityLaunchTracker?,
    private val installationId: String,
) {
    /**
     * Once set, the entry points answer with a closed error, guarded() stops running blocks, the
     * wake submitter refuses work and DeliveryScheduler's predicate turns false.
     */
    @JvmField
    val closed = AtomicBoolean(false)

    /**
     * Held while a session is begun through sessionCache and its Outcome applied, so two threads
     * cannot begin sessions at once.
     */
    @JvmField
    val stateLock = Any()

    /**
     * The lambda lets ActivityTracker ask DeviceInfo whether the app is in the foreground.
     */
    @JvmField
    val sessionCache = ActivityTracker { DeviceInfo.isAppForeground() }

    /**
     * Reads elapsedRealtime, which keeps counting through sleep and ignores wall-clock changes;
     * handleOutcome sets its startTime under its own lock.
     */
    @JvmField
    val sessionTimer = ElapsedClock { SystemClock.elapsedRealtime() }

    /** Session id of the app session in progress; read under [stateLock]. */
    @JvmField
    @Volatile
    var acceptedSessionId: String? = null

    /**
     * Each lane is a single thread, so tasks on one lane run one at a time in submission order.
     */
    val sessionExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedThreadFactory("installplus-session"))
    val eventExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedThreadFactory("installplus-event"))
    val wakeExecutor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactories.namedThreadFactory("installplus-wake"))
    val storageExecutor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactories.namedThreadFactory("installplus-storage"))

    /** Begins the session of an app already in the foreground: once, at start or on the first resume. */
    @JvmField
    val firstForeground = OnceRunner {
        // beginIfIdle receives the ISO time, the elapsed time and a timestamp; a null result
        // leaves nothing to apply, otherwise handleOutcome runs while stateLock is still held.
        synchronized(stateLock) {
            sessionCache.beginIfIdle(DateUtils.formatIsoNow(), SystemClock.elapsedRealtime(), DateUtils.currentTimeStamp())
                ?.let(::handleOutcome)
        }
    }

    /**
     * Immediate and delayed deliveries both run on the event thread through runLogged, so they
     * never overlap the enqueues from report and reportSession; the last lambda reports whether
     * the manager is still open.
     */
    @JvmField
    val sessionReporter = DeliveryScheduler(
        eventReporter,
        { installationId },
        { label, action -> eventExecutor.execute { runLogged(label, action) } },
        { delay, action -> eventExecutor.schedule({ runLogged("delivery retry", action) }, delay, TimeUnit.MILLISECONDS) },
        { !closed.get() },
    )

    @JvmField
    val installResolver = InstallResolver()

    val diagnostics = Diagnostics()

    private val lifecycleTracker = LifecycleTracker(this)
    private val networkCallback = NetworkAvailabilityCallback(this)
    /**
     * The submitter returns false once closed, otherwise queues the block on the wake thread and
     * returns true; the resolver passes the installation id, link and token to openResolver.
     */
    private val wakeGate = WakeGate(
        configuration.appKey,
        { ClockSource.correctedTimeMillis(0L, 1) },
        { onFailure, block -> guarded(onFailure as (Any?) -> Any?, block as () -> Any?) },
        { block -> if (closed.get()) false else true.also { wakeExecutor.execute { (block as () -> Any?)() } } },
        { link, token -> openResolver.resolveOpen(installationId, link as String, token as String) },
        StoreHolder(identityStore),
    )

    /** Starts /init on the install lane (it answers from cache once done) and hands the result to [callback]. */
    inner class InstallResolver {
        @JvmOverloads
        fun resolve(callback: ((FetchOptions?, Exception?) -> Unit)? = null) {
            // Runs on the coordinator's executor, not on this manager's lanes; fingerprint is
            // passed as a function so the coordinator decides whether to compute it.
            installService.executor.execute {
                val result = try {
                    installService.resolve(DeviceInfo.androidId(context), ::fingerprint) to null
                } catch (e: Exception) {
                    null to e
                }
                // Only a successful resolve flushes pending deliveries; the callback then receives
                // exactly one of result or exception.
                if (result.first != null) sessionReporter.flush("attribution")
                callback?.invoke(result.first, result.second)
            }
        }
    }

    /** Debug-only trace of engine milestones. */
    inner class Diagnostics {
        fun record(event: String) {
            // Nothing is logged unless configuration.debug is set.
            if (configuration.debug) Log.d("InstallPlusSdk", "diagnostics: $event")
        }
    }

    fun installAsync(timeoutMillis: Long, callback: InstallPlusSdk.InstallCallback) {
        // Lets only the first of result, error or timeout reach callback: with timeoutMillis 5000
        // and a resolve taking 7 s, the caller gets TIMEOUT and the later result is dropped.
        val delivered = AtomicBoolean(false)
        val deliver = { data: InstallPlusSdk.InstallData ->
            if (delivered.compareAndSet(false, true)) MainThread.runOnMainThread { callback.onResult(data, data.error) }
        }
        // A closed manager still answers, on the main thread, with the closed error.
        if (closed.get()) return deliver(errorInstallData(InstallErrors.closedError()))
        installResolver.resolve { result, error ->
            deliver(
                if (result != null) {
                    InstallDataImpl(result.matched, result.params, result.isReinstall, result.shareId, null)
                } else {
                    errorInstallData(toError(error))
                },
            )
        }
        // The timer is never cancelled; when the result came first it finds delivered already set
        // and does nothing.
        MainThread.postOnMainDelayed(timeoutMillis) {
            deliver(errorInstallData(ErrorDetail(InstallPlusSdk.Error.Category.TIMEOUT, "install attribution timed out", true)))
        }
    }

    /** [installAsync] for a worker thread: waits for the install data, [timeoutMillis] or the configured install timeout. */
    fun awaitInstall(timeoutMillis: Long?): InstallPlusSdk.InstallData {
        if (closed.get()) return errorInstallData(InstallErrors.closedError())
        // Completed by the resolve callback on the install lane while the calling thread blocks in
        // get.
        val data = CompletableFuture<InstallPlusSdk.InstallData>()
        installResolver.resolve { result, error ->
            data.complete(if (result != null) InstallDataImpl(result.matched, result.params, result.isReinstall, result.shareId, null) else errorInstallData(toError(error)))
        }
        return try {
            // A null timeoutMillis falls back to configuration.timeouts.installMillis.
            data.get(timeoutMillis ?: configuration.timeouts.installMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // The resolve keeps running after a timeout; its later completion of data is never
            // read.
            errorInstallData(ErrorDetail(InstallPlusSdk.Error.Category.TIMEOUT, "install attribution timed out", true))
        }
    }

    fun handleWakeUp(intent: Intent?, callback: (Map<String, String>, InstallPlusSdk.Error?) -> Unit) {
        val onMain = { params: Map<String, String>, error: InstallPlusSdk.Error? -> MainThread.runOnMainThread { callback(params, error) } }
        if (closed.get()) return onMain(emptyMap(), InstallErrors.closedError())
        wakeExecutor.execute {
            // Parsing runs on the wake thread; a parse error, or a missing token or click id, is
            // answered with empty params and the parse error, which may be null.
            val parsed = WakeIntentParser.parseWakeIntent(intent, configuration.appKey)
            val token = parsed.token
            val clickId = parsed.clickId
            if (parsed.error != null || token == null || clickId == null) {
                onMain(emptyMap(), parsed.error)
                return@execute
            }
            // A click id seen within the last seven days yields no params.
            when (wakeGate.handle(token, clickId, { onMain(emptyMap(), null) }, { onMain })) {
                SubmitResult.CLOSED -> onMain(emptyMap(), InstallErrors.closedError())
                SubmitResult.DUPLICATE -> onMain(emptyMap(), null)
                else -> Unit
            }
        }
    }

    fun reportActive(callback: (Boolean, String?, InstallPlusSdk.Error?) -> Unit) =
        report(callback) { eventReporter.enqueue("active", installationId, null, emptyMap()) }

    fun reportRegister(registerId: String, callback: (Boolean, String?, InstallPlusSdk.Error?) -> Unit) =
        report(callback) { eventReporter.enqueue("register", installationId, registerId, emptyMap()) }

    /**
     * enqueue returns the event id; a thrown exception becomes a rejected acceptance whose error
     * is mapped by toError.
     */
    private fun report(callback: (Boolean, String?, InstallPlusSdk.Error?) -> Unit, enqueue: () -> String) {
        if (closed.get()) return MainThread.runOnMainThread { callback(false, null, InstallErrors.closedError()) }
        eventExecutor.execute {
            val acceptance = try {
                EventAcceptanceImpl(true, enqueue(), null)
            } catch (e: Exception) {
                EventAcceptanceImpl(false, null, toError(e))
            }
            // The caller hears the outcome before the flush is queued, and a rejected event
            // triggers no flush.
            MainThread.runOnMainThread { callback(acceptance.accepted, acceptance.eventId, acceptance.error) }
            if (acceptance.accepted) sessionReporter.flush("event")
        }
    }

    /** Applies what [ActivityTracker.begin] decided; called under [stateLock]. */
    fun handleOutcome(outcome: Outcome) {
        // Every outcome restarts the session timer at the current elapsed time.
        synchronized(sessionTimer.lock) { sessionTimer.startTime = SystemClock.elapsedRealtime() }
        when (outcome) {
            is ErrorOutcome -> acceptedSessionId = outcome.key.scope
            is ActionWithRequest -> {
                // A replaced session: source is reported, the stored pending session is cleared on
                // the storage lane, and target's scope becomes the accepted id.
                reportSession(outcome.source)
                storageExecutor.execute { runLogged("session clear") { identityStore.initialize() } }
                acceptedSessionId = outcome.target.scope
            }
            is MessageState -> acceptedSessionId = outcome.message
        }
    }

    /** The last activity stopped: keep the ended session, and report it once 30 s pass without a return. */
    fun resetTimers() {
        // Clearing the id makes a pending hour-boundary task for this session skip its report.
        acceptedSessionId = null
        // Saved so refreshState can report it in a later run if the process dies first; save and
        // clear share the storage lane, so they apply in submission order.
        sessionCache.cachedEntry?.let { ended ->
            storageExecutor.execute { runLogged("session save") { identityStore.savePendingSession(ActivityTracker.toSnapshot(ended)) } }
        }
        // Waits one millisecond past the tracker timeout, 30001 ms for 30000; only a non-null
        // result from take is reported and its saved copy cleared.
        sessionExecutor.schedule({
            sessionCache.take(SystemClock.elapsedRealtime())?.let { ended ->
                reportSession(ended)
                storageExecutor.execute { runLogged("session clear") { identityStore.initialize() } }
            }
        }, sessionCache.timeoutMs.toLong() + 1, TimeUnit.MILLISECONDS)
    }

    /** At the next hour boundary, a session still open reports the new hour as active. */
    fun scheduleHourBoundary(sessionId: String) {
        val hour = TimeUnit.HOURS.toMillis(1)
        // Milliseconds left in the current hour of the corrected clock: at 10:45:00.000 the delay
        // is 15 minutes, and exactly on the hour it is a full hour.
        val delay = hour - ClockSource.correctedTimeMillis(0L, 1) % hour
        sessionExecutor.schedule({
            // One-shot: reports only if the same session is still accepted, ignores the report
            // result and schedules no further boundary.
            if (acceptedSessionId == sessionId) reportActive { _, _, _ -> }
        }, delay, TimeUnit.MILLISECONDS)
    }

    /** Reports a session a previous run left pending, then clears it. */
    fun refreshState(attempt: Int) {
        // Runs on the caller's thread, not a lane; with nothing pending only the diagnostic is
        // recorded.
        identityStore.readPendingSession()?.let { pending ->
            reportSession(pending)
            identityStore.initialize()
        }
        diagnostics.record("state refreshed ($attempt)")
    }

    fun startWorkers() {
        // Without an Application no activity callbacks are registered.
        application?.registerActivityLifecycleCallbacks(lifecycleTracker)
        // A failure to register the network callback, such as a SecurityException, is only logged
        // and startup continues.
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.w("InstallPlusSdk", "network callback unavailable: ${e.javaClass.simpleName}")
        }
        sessionReporter.refresh(false)
    }

    fun unregisterObservers() {
        application?.unregisterActivityLifecycleCallbacks(lifecycleTracker)
        activityLaunchTracker?.unregister()
        // Unregistering a callback that was never registered throws; any such exception is
        // ignored.
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        sessionReporter.cancel()
    }

    private fun reportSession(session: EventRecord) {
        eventExecutor.execute {
            // A failed enqueue is only logged, and the flush is still run afterwards.
            runLogged("app_session") {
                eventReporter.enqueue(
                    "app_session",
                    installationId,
                    session.sessionId,
                    mapOf(
                        "occurredAt" to session.occurredAt,
                        "endedAt" to session.endedAt,
                        "durationMillis" to session.durationMillis.toString(),
                    ),
                )
            }
            sessionReporter.flush("session")
        }
    }

    private fun guarded(onFailure: (Any?) -> Any?, block: () -> Any?): Boolean {
        // Returns false only when closed; an exception from block goes to onFailure and the block
        // still counts as run.
        if (closed.get()) return false
        try {
            block()
        } catch (e: Exception) {
            onFailure(e)
        }
        return true
    }

    private fun runLogged(label: String, action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.w("InstallPlusSdk", "$label failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * HTTP errors are mapped by InstallErrors with a logging hook; an SdkException keeps its
     * message and retry flag and takes the public category of the same name, or UNKNOWN; anything
     * else, null included, is an unknown error.
     */
    private fun toError(error: Throwable?): ErrorDetail = when (error) {
        is HttpException -> InstallErrors.fromHttpResponse(error) { Log.w("InstallPlusSdk", it.toString()) }
        is SdkException -> ErrorDetail(
            InstallPlusSdk.Error.Category.entries.firstOrNull { it.name == error.detail.name } ?: InstallPlusSdk.Error.Category.UNKNOWN,
            error.message ?: "operation failed",
            error.retryable,
        )
        else -> InstallErrors.unknownError()
    }

    /** The device fingerprint of the attribution snapshot, in [AttributionInfo]'s order. */
    private fun fingerprint(): AttributionInfo {
        val metrics = context.resources.displayMetrics
        // Each platform lookup is wrapped so a failure yields null and its fields fall back to
        // null, 0 or an empty string.
        val pkg: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Exception) {
            null
        }
        val source = try {
            // getInstallSourceInfo exists from API 30; below it the installer fields are empty
            // strings.
            if (Build.VERSION.SDK_INT >= 30) context.packageManager.getInstallSourceInfo(context.packageName) else null
        } catch (_: Exception) {
            null
        }
        val capabilities = try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { it.getNetworkCapabilities(it.activeNetwork) }
        } catch (_: Exception) {
            null
        }
        // The boolean argument is true when Build.FINGERPRINT starts with "generic" or
        // Build.HARDWARE is "goldfish" or "ranchu".
        return AttributionInfo(
            "android",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.density,
            TimeZone.getDefault().id,
            LocaleSupport.currentLanguageTag(),
            Build.MODEL,
            Build.BRAND,
            Build.VERSION.RELEASE,
            findLocalAddress(),
            pkg?.versionName,
            pkg?.firstInstallTime ?: 0L,
            Build.FINGERPRINT.orEmpty().startsWith("generic") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu",
            IdentifierValidator.classify(DeviceInfo.androidId(context)),
            when {
                capabilities == null -> "none"
                // Wi-Fi is tested before cellular, so a network with both transports reports
                // "wifi".
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            },
            source?.installingPackageName.orEmpty(),
            source?.initiatingPackageName.orEmpty(),
            listInterfaceAddresses(),
        )
    }

    companion object {
        /**
         * Unmatched, empty params, not a reinstall and no share id, carrying only the error.
         */
        @JvmStatic
        fun errorInstallData(error: InstallPlusSdk.Error) = InstallDataImpl(false, emptyMap<String, String>(), false, null, error)
    }
}
