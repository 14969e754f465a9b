/*
 * Coordinates the single shared SDK instance, moving `state` under `lock` from idle (`UnitMarker`)
 * to starting (`InitConfig`) to running (`RunningState`), and back to idle when startup fails or
 * the running manager is reset. `beginStartup` is the one entry point that decides whether to
 * launch a new startup on the coordinator executor or join the one in flight. Callers wait on the
 * shared `BlockingResult`, either by suspending in `awaitStartup` or, for callback users, through
 * `scheduleStartup` and `scheduleFailure`. Callback users wait on a worker thread and are answered
 * on the main thread. Every waiter re-checks that the instance it received is still current and
 * restarts if it has been closed or replaced.
 */
package app.install

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.installplus.sdk.android.InstallPlusSdk
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal object StartupCoordinator {
    /**
     * Routes thread-failure messages to the platform error log as soon as the object is first
     * used.
     */
    init {
        ThreadFailureHandler.logger = {
            Log.e("InstallPlusSdk", it)
        }
    }
    /**
     * Guards every read and write of `state`; the check-then-replace steps in `beginStartup`,
     * `completeStartup` and `resetIfCurrent` rely on holding it.
     */
    val lock = Any()
    /**
     * Runs startup work and callback-waiting workers; a cached pool lets any number of waiting
     * workers block at once without starving `completeStartup`.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool(
        ThreadFactories.namedThreadFactory("installplus-coordinator"),
    )
    /**
     * Read and written only while holding `lock`, except for this initial idle value.
     */
    var state: Marker = UnitMarker.INSTANCE

    /**
     * Suspending entry point; every `Exception` from preparation or waiting, including a
     * `ConcurrentStartException`, reaches the caller as an initialization exception.
     */
    suspend fun initialize(
        context: Context,
        configuration: InstallPlusSdk.Configuration,
    ): InstallPlusSdk {
        try {
            val prepared = prepareContext(context, configuration)
            return awaitStartup(prepared)
        } catch (e: Exception) {
            throw InstallErrors.toInitializationException(e)
        }
    }

    /**
     * Only `ConfigurationException` is converted here; other failures from the loader propagate
     * unchanged.
     */
    fun loadConfiguration(
        context: Context,
        appKey: String?,
    ): InstallPlusSdk.Configuration {
        try {
            return ConfigLoader.readConfiguration(context, appKey)
        } catch (e: ConfigurationException) {
            throw InstallErrors.toInitializationException(e)
        }
    }

    /**
     * Suspending counterpart of `awaitSdk`, with no deadline; it loops until it receives an
     * instance that `isCurrentSdk` still accepts.
     */
    suspend fun awaitStartup(sdkContext: SdkContext): InstallPlusSdk {
        var blocking = beginStartup(sdkContext)
        while (true) {
            val result = suspendCoroutine<Any?> { continuation ->
                val listener: (Any?, Throwable?) -> Unit = { value, error ->
                    if (error != null) {
                        // The failure stored in the `BlockingResult` is rethrown at the suspension
                        // point and then wrapped by `initialize`.
                        continuation.resumeWithException(error)
                    } else {
                        continuation.resume(value)
                    }
                }
                // Either register for the result or take the one already there.
                val completed = synchronized(blocking.monitor) {
                    // Checking `done` and adding the listener under the same monitor means a
                    // completion cannot slip between them, so the continuation is resumed exactly
                    // once.
                    if (!blocking.done) {
                        blocking.callbacks.add(listener)
                        null
                    } else {
                        blocking.result to blocking.failure
                    }
                }
                if (completed != null) {
                    listener(completed.first, completed.second)
                }
            }
            // A successful completion always carries the instance created in `completeStartup`, so
            // this cast holds whenever no failure was stored.
            val sdk = result as InstallPlusSdk
            if (isCurrentSdk(sdk)) return sdk
            // The instance was closed or replaced after completion, so the loop joins or launches
            // a fresh startup and waits again.
            blocking = beginStartup(sdkContext)
        }
    }

    fun prepareContext(
        context: Context,
        configuration: InstallPlusSdk.Configuration,
    ): SdkContext {
        // Validation runs first, so an invalid configuration fails before any context or process
        // checks.
        val validated = ConfigLoader.validateConfiguration(configuration)
        val applicationContext = context.applicationContext
        val application = applicationContext as? Application
        // Secondary processes are refused with a CONFIGURATION error rather than starting a second
        // instance there.
        if (!ProcessNames.isMainProcess(applicationContext)) {
            throw InstallPlusSdk.InitializationException(
                ErrorDetail(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "InstallPlusSdk starts only in the app's main process; this is a secondary process",
                    false,
                ),
                null,
            )
        }
        // Automatic clipboard collection later registers lifecycle trackers on the `Application`,
        // so a plain `Context` cannot be accepted for that policy.
        if (validated.clipboardPolicy == InstallPlusSdk.ClipboardPolicy.Automatic && application == null) {
            throw ConfigurationException(
                "automatic clipboard collection requires an application context",
                null,
            )
        }
        // Runs during preparation, before any startup state is touched.
        WakeSchemeUtil.tryOpenWake(applicationContext, validated.appKey)
        return SdkContext(applicationContext, application, validated)
    }

    /**
     * Returns the `BlockingResult` the caller should wait on. Only the branches that create a new
     * `InitConfig` set `startConfig`, and only those launch `completeStartup`, so at most one
     * startup runs per `InitConfig`.
     */
    fun beginStartup(sdkContext: SdkContext): BlockingResult {
        var startConfig: InitConfig? = null
        var existingConfiguration: InstallPlusSdk.Configuration? = null
        val blocking = synchronized(lock) {
            when (val current = state) {
                is UnitMarker -> InitConfig(
                    DurableConfig(sdkContext.configuration.appKey),
                    sdkContext.configuration,
                    BlockingResult(),
                ).also {
                    state = it
                    startConfig = it
                }.blocking
                is InitConfig -> {
                    // Durable settings (only the app key here) must match the instance being
                    // started; for example, a second call with another app key throws instead of
                    // joining.
                    if (current.store != DurableConfig(sdkContext.configuration.appKey)) {
                        throw ConcurrentStartException(
                            "InstallPlusSdk is already started with a different durable configuration",
                        )
                    }
                    existingConfiguration = current.configuration
                    current.blocking
                }
                is RunningState -> {
                    // A closed manager is treated like idle: a new `InitConfig` replaces it and a
                    // fresh startup begins.
                    if (current.manager.closed.get()) {
                        InitConfig(
                            DurableConfig(sdkContext.configuration.appKey),
                            sdkContext.configuration,
                            BlockingResult(),
                        ).also {
                            state = it
                            startConfig = it
                        }.blocking
                    } else {
                        if (current.durableConfig != DurableConfig(sdkContext.configuration.appKey)) {
                            throw ConcurrentStartException(
                                "InstallPlusSdk is already started with a different durable configuration",
                            )
                        }
                        existingConfiguration = current.configuration
                        current.blocking
                    }
                }
            }
        }
        // A joining caller gets the existing instance even if runtime-only settings differ; the
        // difference is only logged.
        val existing = existingConfiguration
        if (existing != null) {
            val requested = sdkContext.configuration
            if (existing.debug != requested.debug ||
                existing.timeouts != requested.timeouts ||
                existing.clipboardPolicy != requested.clipboardPolicy ||
                existing.serverUrl != requested.serverUrl
            ) {
                Log.w(
                    "InstallPlusSdk",
                    "InstallPlusSdk.start called with runtime-only differences; returning existing singleton",
                )
            }
        }
        val started = startConfig
        if (started != null) {
            // Registration happens on the caller's thread before the worker starts, so foreground
            // tracking is in place early in startup.
            if (sdkContext.configuration.clipboardPolicy == InstallPlusSdk.ClipboardPolicy.Automatic) {
                sdkContext.application?.let(ForegroundTracker.INSTANCE::register)
            }
            // Startup itself runs on a coordinator worker.
            executor.execute { completeStartup(sdkContext, started) }
        }
        return blocking
    }

    /**
     * Callback counterpart of `awaitStartup`. The worker is attached to `cancellable.future` so
     * that a cancellation can interrupt it.
     */
    fun scheduleStartup(
        cancellable: CancellableInit,
        sdkContext: SdkContext,
        blocking: BlockingResult,
    ) {
        val futureRef = AtomicReference<Future<*>>()
        val future = executor.submit(Runnable {
            awaitInitialization(blocking, sdkContext, futureRef, cancellable)
        })
        // Set after `submit`, so the worker's `finally` block finds the Future and can detach it
        // when it finishes.
        futureRef.set(future)
        // Cancellation that happened before submission means the worker is stopped and never
        // attached.
        if (cancellable.cancelled.get()) {
            future.cancel(true)
            return
        }
        // The slot already holds another Future, so this worker is cancelled rather than run
        // alongside it.
        if (!cancellable.future.compareAndSet(null, future)) {
            future.cancel(true)
            return
        }
        // Second check for a cancellation that arrives between the first check and the attach; the
        // slot is cleared only if it still holds this Future, and only then is it cancelled.
        if (cancellable.cancelled.get() && cancellable.future.compareAndSet(future, null)) {
            future.cancel(true)
        }
    }

    /**
     * Must not be called on the main thread, because it blocks the calling thread until the posted
     * work has run there.
     */
    private fun runOnMainThread(work: () -> Any?): Any? {
        val blocking = BlockingResult()
        MainThread.runOnMainThread { runAndComplete(blocking, work) }
        // Waits without a timeout for the main thread to run the work.
        return blocking.await(null)
    }

    /**
     * Completes `blocking` before rethrowing, so the waiting worker wakes with the error instead
     * of waiting forever.
     */
    private fun runAndComplete(blocking: BlockingResult, work: () -> Any?) {
        try {
            blocking.complete(work(), null)
        } catch (e: Exception) {
            blocking.complete(null, e)
            throw e
        }
    }

    /**
     * Reports an early failure through the same attach-and-cancel steps as `scheduleStartup`, so
     * cancellation can suppress it.
     */
    fun scheduleFailure(
        cancellable: CancellableInit,
        error: Exception,
    ) {
        val failure = InstallErrors.toInitializationException(error)
        val future = executor.submit(Runnable { deliverFailureAsync(cancellable, failure) })
        if (cancellable.cancelled.get()) {
            future.cancel(true)
            return
        }
        if (!cancellable.future.compareAndSet(null, future)) {
            future.cancel(true)
            return
        }
        if (cancellable.cancelled.get() && cancellable.future.compareAndSet(future, null)) {
            future.cancel(true)
        }
    }

    /**
     * Only posts to the main thread, so the callback never runs on the worker.
     */
    private fun deliverFailureAsync(
        cancellable: CancellableInit,
        error: InstallPlusSdk.InitializationException,
    ) {
        MainThread.runOnMainThread { deliverFailureOnce(cancellable, error) }
    }

    @Suppress("SwallowedException")
    private fun deliverFailureOnce(
        cancellable: CancellableInit,
        error: InstallPlusSdk.InitializationException,
    ) {
        // Checked on the main thread at delivery time, so a cancellation made after posting still
        // suppresses the callback.
        if (cancellable.cancelled.get()) return
        // Taking the callback ensures it is delivered at most once.
        cancellable.callback.getAndSet(null)?.onInitialized(null, error)
    }

    /**
     * All retries share one `deadline`. For example, with 0.5 ms left the division gives 0 ms,
     * which is raised to 1 ms, so one final short wait still happens before the timeout.
     */
    private fun awaitSdk(
        sdkContext: SdkContext,
        firstBlocking: BlockingResult,
        deadline: Long,
    ): InstallPlusSdk {
        var blocking = firstBlocking
        while (true) {
            val timeoutMillis = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)
            val result = try {
                blocking.await(timeoutMillis)
            } catch (_: TimeoutException) {
                // Surfaces as a TIMEOUT-category error; `awaitInitialization` then wraps and
                // delivers it as a failure.
                throw InstallPlusSdk.InitializationException(
                    ErrorDetail(
                        InstallPlusSdk.Error.Category.TIMEOUT,
                        "SDK initialization timed out",
                        true,
                    ),
                    null,
                )
            }
            val sdk = result as InstallPlusSdk
            // The instance went stale during the wait, so the loop restarts startup but keeps the
            // original deadline.
            if (isCurrentSdk(sdk)) return sdk
            blocking = beginStartup(sdkContext)
        }
    }

    /**
     * Worker body for `scheduleStartup`. The 30-second budget from `START_WAIT_NANOS` covers every
     * restart, not each wait separately.
     */
    private fun awaitInitialization(
        firstBlocking: BlockingResult,
        sdkContext: SdkContext,
        futureRef: AtomicReference<Future<*>>,
        cancellable: CancellableInit,
    ) {
        try {
            var blocking = firstBlocking
            val deadline = System.nanoTime() + START_WAIT_NANOS
            while (true) {
                val sdk = awaitSdk(sdkContext, blocking, deadline)
                // `deliverSuccess` runs on the main thread and returns false if the instance went
                // stale before the callback could run, in which case startup is joined again.
                if (runOnMainThread { deliverSuccess(sdk, cancellable) } as Boolean) {
                    return
                }
                blocking = beginStartup(sdkContext)
            }
        } catch (_: InterruptedException) {
            // Cancelled: no callback is delivered.
        } catch (error: Exception) {
            // Any other failure, including the timeout from `awaitSdk`, goes to the callback from
            // the main thread.
            deliverFailureAsync(cancellable, InstallErrors.toInitializationException(error))
        } finally {
            // Detach this worker's Future unless another one was attached meanwhile.
            futureRef.get()?.let { cancellable.future.compareAndSet(it, null) }
        }
    }

    /**
     * Runs on a coordinator worker and is the only place an `InitConfig` becomes a `RunningState`
     * or is cleared after a failure.
     */
    private fun completeStartup(sdkContext: SdkContext, requestedConfig: InitConfig) {
        val manager: InstallSessionManager
        try {
            manager = startCore(sdkContext)
        } catch (error: Throwable) {
            // Foreground tracking may have been registered in `beginStartup`, so it is asked to
            // stop when startup fails.
            ForegroundTracker.INSTANCE.requestStop()
            val failure = InstallErrors.toInitializationException(error)
            synchronized(lock) {
                // Reset only if this attempt is still current, so a newer state is never erased.
                if (state === requestedConfig) state = UnitMarker.INSTANCE
            }
            // Completing after the reset means woken waiters that retry start a fresh attempt
            // instead of rejoining this failed one.
            requestedConfig.blocking.complete(null, failure)
            // Fatal JVM errors are still delivered to waiters, then rethrown on the worker.
            if (error is VirtualMachineError) throw error
            return
        }
        val created = InstallPlusSdk(manager)
        synchronized(lock) {
            // While an `InitConfig` is current, `beginStartup` only joins it and `resetIfCurrent`
            // ignores it, so the state should still be this attempt.
            if (state !== requestedConfig) {
                error("InstallPlusSdk startup coordinator state changed unexpectedly")
            }
            state = RunningState(
                requestedConfig.store,
                requestedConfig.configuration,
                created,
                manager,
                requestedConfig.blocking,
            )
        }
        // Completed only after `RunningState` is published, so the `isCurrentSdk` check in every
        // waiter accepts the new instance.
        requestedConfig.blocking.complete(created, null)
        runDeferred(manager.firstForeground)
    }

    private fun runDeferred(deferred: OnceRunner) {
        // Runs the deferred task once, and only while the app is in the foreground.
        if (!DeviceInfo.isAppForeground()) return
        // The compare-and-set lets only the first caller that sees the app in the foreground run
        // the action.
        if (deferred.ran.compareAndSet(false, true)) {
            deferred.action()
        }
    }

    /**
     * The identity check makes a stale manager's reset a no-op once a newer instance is running.
     */
    fun resetIfCurrent(manager: InstallSessionManager) {
        synchronized(lock) {
            val current = state
            if (current is RunningState && current.manager === manager) {
                state = UnitMarker.INSTANCE
            }
        }
    }

    /**
     * Returns true when the instance is still current, even if cancellation suppressed the
     * callback, so the worker stops in both cases.
     */
    private fun deliverSuccess(sdk: InstallPlusSdk, cancellable: CancellableInit): Boolean {
        if (!isCurrentSdk(sdk)) return false
        if (!cancellable.cancelled.get()) {
            // Taking the callback ensures it is delivered at most once.
            cancellable.callback.getAndSet(null)
                ?.onInitialized(sdk, null)
        }
        return true
    }

    /**
     * An instance counts as current only if it is the one in `RunningState` and its manager is not
     * closed.
     */
    private fun isCurrentSdk(sdk: InstallPlusSdk): Boolean = synchronized(lock) {
        val sdkState = state as? RunningState
        sdkState != null && sdkState.sdk === sdk && !sdkState.manager.closed.get()
    }

    private fun elapsedMillis(): Long = SystemClock.elapsedRealtime()

    private fun startCore(sdkContext: SdkContext): InstallSessionManager {
        // Gives shared code a monotonic clock that keeps counting through device sleep.
        ClockSource.clock = ::elapsedMillis
        val configuration = sdkContext.configuration
        // `ConcurrentStartException` and `StorageException` pass through unchanged; any other
        // storage failure is wrapped as a `StorageException` with its cause.
        val sdkIdentityStore = try {
            DatabaseHolder.INSTANCE.getDatabase(sdkContext.context).also { store ->
                store.bindConfig(configuration.appKey, configuration.serverUrl)
            }
        } catch (e: ConcurrentStartException) {
            throw e
        } catch (e: StorageException) {
            throw e
        } catch (error: Exception) {
            throw StorageException("android SDK initialization failed", error)
        }
        // The launch tracker is only needed while clipboard collection is automatic and no
        // attribution snapshot exists yet; otherwise foreground tracking is stopped.
        val tracker = if (sdkContext.configuration.clipboardPolicy ==
            InstallPlusSdk.ClipboardPolicy.Automatic &&
            !EvidenceChecks.hasAttributionSnapshot(sdkIdentityStore)
        ) {
            // `prepareContext` already rejected automatic policy without an `Application`, so this
            // check should not fail.
            requireNotNull(sdkContext.application).let(::ActivityLaunchTracker)
        } else {
            ForegroundTracker.INSTANCE.requestStop()
            null
        }
        val eventReporter = createEventPipeline(sdkContext, sdkIdentityStore)
        val installService = createInstallService(sdkContext, sdkIdentityStore, tracker, eventReporter)
        // The wake budget is at least 2 ms and is split into one third for connecting and the rest
        // for reading; for example, 9000 becomes 3000 and 6000, and 2 becomes 1 and 1.
        val wakeMillis = (configuration.timeouts.wakeMillis / 1.coerceAtLeast(1))
            .coerceAtMost(Long.MAX_VALUE)
            .coerceAtLeast(2L)
        val wakeConnectMillis = (wakeMillis / 3L).coerceAtLeast(1L)
        val wakeReadMillis = (wakeMillis - wakeConnectMillis).coerceAtLeast(1L)
        val manager = InstallSessionManager(
            context = sdkContext.context,
            application = sdkContext.application,
            configuration = configuration,
            identityStore = sdkIdentityStore,
            installService = installService,
            eventReporter = eventReporter,
            openResolver = OpenResolver(
                configuration.serverUrl,
                configuration.appKey,
                ApiClient(
                    wakeConnectMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    wakeReadMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                ),
            ),
            activityLaunchTracker = tracker,
            installationId = EvidenceChecks.requireInstallationId(sdkIdentityStore),
        )
        // Startup order matters: state is refreshed before the workers start, and the start is
        // recorded only after both succeed.
        try {
            manager.refreshState(0)
            manager.startWorkers()
            manager.diagnostics.record("start")
            return manager
        } catch (e: Exception) {
            // Undo a partially started manager before reporting the failure.
            manager.closed.set(true)
            manager.unregisterObservers()
            manager.sessionExecutor.shutdownNow()
            manager.installService.executor.shutdownNow()
            manager.eventExecutor.shutdownNow()
            manager.wakeExecutor.shutdownNow()
            manager.storageExecutor.shutdownNow()
            throw e
        }
    }

    /**
     * The readiness flag is created per pipeline and shared with its readiness callback.
     */
    private fun createEventPipeline(sdkContext: SdkContext, store: SdkIdentityStore): EventReporter {
        val configuration = sdkContext.configuration
        val ready = AtomicBoolean(false)
        // Uses the same split as the wake budget; for example, 10000 becomes a 3333 ms connect
        // timeout and a 6667 ms read timeout, each capped to the `Int` range.
        val eventMillis = (configuration.timeouts.eventMillis / 1.coerceAtLeast(1))
            .coerceAtMost(Long.MAX_VALUE)
            .coerceAtLeast(2L)
        val connectMillis = (eventMillis / 3L).coerceAtLeast(1L)
        val readMillis = (eventMillis - connectMillis).coerceAtLeast(1L)
        return EventReporter(
            configuration.serverUrl,
            configuration.appKey,
            ApiClient(
                connectMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                readMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            ),
            store.pendingSessionTable,
            appVersion(sdkContext.context),
            osVersion(),
             { checkReadyOnce(ready, store) },
            { message -> Log.w("InstallPlusSdk", message) },
        )
    }

    /**
     * A failed package lookup or a missing version name yields an empty string rather than an
     * exception.
     */
    private fun appVersion(context: Context): String {
        val pkg: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Exception) {
            null
        }
        return pkg?.versionName.orEmpty()
    }

    private fun osVersion(): String = Build.VERSION.RELEASE.orEmpty()

    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    private fun checkReadyOnce(
        ready: AtomicBoolean,
        store: SdkIdentityStore,
    ): Boolean {
        // A positive result is cached in `ready`; negative results and read errors are not cached,
        // so they are checked again on the next call.
        if (ready.get()) return true
        try {
            if (store.completedEventsTable.read() == null) return false
        } catch (_: Exception) {
            return false
        }
        ready.set(true)
        return true
    }

    private fun createInstallService(
        sdkContext: SdkContext,
        store: SdkIdentityStore,
        tracker: ActivityLaunchTracker?,
        eventReporter: EventReporter,
    ): AttributionCoordinator {
        val configuration = sdkContext.configuration
        // Chooses where a referrer is read from: the clipboard for the automatic policy, or a
        // host-supplied token, which is null when disabled.
        val clipboardReader: Transport = when (val policy = configuration.clipboardPolicy) {
            InstallPlusSdk.ClipboardPolicy.Automatic -> {
                val t = sdkContext.configuration.timeouts.installMillis
                ClipboardReferrerSource(
                    sdkContext.context,
                    tracker,
                    (t - 4000L).coerceIn(0L, 6000L),
                )
            }

            InstallPlusSdk.ClipboardPolicy.Disabled ->
                HostTokenReferrerSource(null)

            is InstallPlusSdk.ClipboardPolicy.HostToken ->
                HostTokenReferrerSource(policy.token)
        }
        val t = configuration.timeouts.installMillis
        // The install request budget is limited to 2..5000 ms before the usual split; for example,
        // 8000 becomes 5000, giving 1666 ms to connect and 3334 ms to read.
        val installMillis = (t / 1.coerceAtLeast(1))
            .coerceAtMost(5000L)
            .coerceAtLeast(2L)
        val connectMillis = (installMillis / 3L).coerceAtLeast(1L)
        val readMillis = (installMillis - connectMillis).coerceAtLeast(1L)
        val attributionClient = AttributionClient(
            configuration.serverUrl,
            configuration.appKey,
            ApiClient(
                connectMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                readMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            ),
        )
        return AttributionCoordinator(
            attributionClient,
            store.sdkIdentityTable,
            ApkPathInfo(sdkContext.context),
            clipboardReader,
            store.attributionAttemptTable,
            store.deliveryOutboxTable,
            store.completedEventsTable,
            referrerConsumer = {
                consumeInstallReferrer(configuration)
            },
            { installationId, wakeDate, wakeTime ->
                reportActiveInstall(
                    eventReporter,
                    installationId,
                    wakeDate,
                    wakeTime,
                )
            },
        )
    }

    /**
     * Takes the pending wake intent under the `WakeIntentCapture` monitor and clears it, so at
     * most one caller receives its token; later calls return null.
     */
    private fun consumeInstallReferrer(
        configuration: InstallPlusSdk.Configuration,
    ): String? {
        synchronized(WakeIntentCapture) {
            val intent = WakeIntentCapture.pendingIntent
            WakeIntentCapture.pendingIntent = null
            // Marks the wake as handled even when no intent was pending.
            WakeIntentCapture.wakeHandled = true
            return intent?.let {
                WakeIntentParser.parseWakeIntent(
                    it,
                    configuration.appKey,
                ).token
            }
        }
    }

    /**
     * Invalid date or time input skips the report without an error, while an invalid installation
     * id is left to `requireValidField`.
     */
    private fun reportActiveInstall(
        reporter: EventReporter,
        installationId: String,
        wakeDate: String,
        wakeTime: String,
    ) {
        EventReporter.requireValidField(installationId, "installationId")
        if (ResultBuilder.isValidDateTime(wakeDate, wakeTime)) {
            val identityDeterminers = EventReporter.activeKey(wakeDate, wakeTime)
            // The session id is derived from the app key, installation id and wake key, so
            // repeating the same wake always yields the same id.
            val sessionId = UuidDeriver.deriveUuid(
                reporter.appKey,
                installationId,
                "active",
                identityDeterminers,
            )
            // Record the active install only once per derived session.
            if (reporter.store.load(sessionId) == null) {
                reporter.store.update(
                    sessionId,
                    reporter.activePayload(installationId, wakeDate),
                )
            }
        }
    }
    /**
     * The 30-second total wait allowed to callback users in `awaitInitialization`, including
     * restarts.
     */
    private const val START_WAIT_NANOS = 30_000_000_000L
}
