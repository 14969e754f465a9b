package app.install.compat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import app.install.CacheOwner
import app.install.DeviceInfo
import app.install.EmptySingleton
import app.install.IdUtils
import app.install.InitFailureReporter
import app.install.JsonCodec
import app.install.KeyHolder
import app.install.KeyedDeduper
import app.install.MainThread
import app.install.ProcessNames
import app.install.ResultBuilder
import app.install.RetryGate
import app.install.RunningState
import app.install.SdkHolder
import app.install.SdkUtils
import app.install.StartupCoordinator
import app.install.SystemClockSource
import com.installplus.sdk.android.InstallPlusSdk
import com.installplus.sdk.android.InstallPlusSdk.ClipboardPolicy
import com.installplus.sdk.android.InstallPlusSdk.Configuration
import com.installplus.sdk.android.InstallPlusSdk.Error
import com.installplus.sdk.android.InstallPlusSdk.InstallData
import listener.ChannelManager
import listener.InstallListener
import listener.ResultCallback
import tasks.CancelHandle
import model.InstallRequest
import java.util.LinkedHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges the legacy AppInstall API onto the [InstallPlusSdk] engine.
 */
internal object AppInstallBridge {
  // Last `(context, configuration)` passed to [startSdk], so the gate can restart the
  // engine with the same arguments.
  @Volatile
  var pendingInit: Pair<Context, Configuration>? = null

  // Engine start gate; its restart hook re-starts the engine from [pendingInit].
  val initState = RetryGate { restartFromPending() }

  // Wake ids already claimed, so the same wake intent is handed to the engine only once.
  val pendingSessions = CacheOwner()

  // Pre-init overrides, applied when [init] builds the configuration.
  val serverUrl = AtomicReference<String?>(null)
  val appKey = AtomicReference<String?>(null)
  val clipboardEnabled = AtomicReference<Boolean?>(null)

  // Host-supplied attribution token. Applied as [ClipboardPolicy.HostToken] when the
  // engine starts; it takes precedence over [clipboardEnabled].
  val hostToken = AtomicReference<String?>(null)

  // Lazily-created single daemon thread backing the install timeout.
  private val scheduler: ScheduledExecutorService by lazy { newScheduler() }

  // ---- Initialization lifecycle ----

  /**
   * Builds the configuration (from the manifest, or from the manifest/configured
   * appKey and the configured server domain) and starts the engine.
   */
  @JvmStatic
  fun init(app: Context) {
    // Only an idle gate (EmptySingleton or KeyHolder) moves on to start the engine. Any other
    // state returns here, so repeated calls start the engine once.
    synchronized(initState.lock) {
      when (initState.state) {
        EmptySingleton.INSTANCE, is KeyHolder -> {
          initState.state = SystemClockSource.INSTANCE
          initState.retryPending = false
          initState.failureCount = 0
        }
        else -> return
      }
    }
    // Falls back to the given context when applicationContext is null.
    val appContext = app.applicationContext ?: app
    // Only the app's main process starts the engine.
    if (!ProcessNames.isMainProcess(appContext)) {
      Log.w("AppInstall", "init skipped: Install+ starts only in the app's main process")
      // A non-main process gets a permanent -12 result instead of a start.
      initState.deliver(CancelHandle(-12, "init skipped: Install+ starts only in the app's main process"), false)
      return
    }
    val serverDomain = serverUrl.get()
    val explicitKey = appKey.get()
    val configuration =
      try {
        // This throws when the manifest holds no usable configuration, which sends control to the
        // fallback below.
        val configured = InstallPlusSdk.configurationFromManifest(appContext, serverDomain)
        // Surface a manifest-vs-configured `appKey` divergence.
        SdkUtils.checkAppKeyMismatch(configured.appKey, explicitKey)?.let { Log.w("AppInstall", it) }
        configured
      } catch (e: Exception) {
        // No usable manifest configuration: build one from the manifest appKey
        // meta-data (or the configured appKey) and the configured server domain.
        val metaData = try {
          // Any lookup failure is treated as having no meta-data.
          appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData
        } catch (ignored: Exception) {
          null
        }
        // A blank manifest key counts as absent.
        val manifestKey = metaData
          ?.getString("com.appinstall.APP_KEY")
          ?.trim()
          ?.ifEmpty { null }
        manifestKey?.let { SdkUtils.checkAppKeyMismatch(it, explicitKey)?.let { w -> Log.w("AppInstall", w) } }
        // A blank configured appKey counts as unset; the manifest key wins over it.
        val explicitKeyOrNull = explicitKey?.trim()?.takeIf { it.isNotEmpty() }
        // Example: manifest "k1" and configured "k2" give "k1". Manifest absent and configured "
        // k2 " give "k2".
        val key = manifestKey?.trim()?.ifEmpty { null } ?: explicitKeyOrNull
        // The fallback never reads a server URL from the manifest, so setServerDomain must have
        // been called first.
        val url = serverDomain
        // Both a key and a URL are required. Otherwise init ends with a -12 result and no engine
        // start.
        if (key != null && url != null) {
          Configuration(appKey = key, serverUrl = url)
        } else {
          val message = SdkUtils.initFailureMessage(e.message, key != null, url != null)
          Log.w("AppInstall", message)
          initState.deliver(CancelHandle(-12, message), false)
          return
        }
      }
    // A valid host token becomes a HostToken policy; otherwise the clipboard is
    // disabled only when it was explicitly turned off.
    val token = hostToken.get()
    // An invalid token is dropped without a log, and the clipboard setting decides instead.
    val storeValidatedToken = token != null && ResultBuilder.isValidCode(token)
    val policy =
      when {
        storeValidatedToken -> ClipboardPolicy.HostToken(token!!)
        // An unset (null) clipboardEnabled falls through to Automatic.
        clipboardEnabled.get() == false -> ClipboardPolicy.Disabled
        else -> ClipboardPolicy.Automatic
      }
    // Re-assemble with the resolved clipboard policy.
    val effective =
      Configuration(
        configuration.appKey,
        configuration.serverUrl,
        policy,
        configuration.timeouts,
        configuration.debug,
      )
    startSdk(appContext, effective)
  }

  private fun startSdk(
    appContext: Context,
    configuration: Configuration,
  ) {
    // Cached before the start, so the gate can restart with the same arguments.
    pendingInit = appContext to configuration
    // The callback may run more than once if the gate asks for retries.
    InstallPlusSdk.start(appContext, configuration) { sdk, error ->
      if (sdk != null) {
        // A success clears the count of failed attempts.
        synchronized(initState.lock) { initState.failureCount = 0 }
        // Every callback queued on the gate while the engine was starting receives the new engine.
        for (cc in initState.swapState(SdkHolder(sdk))) {
          cc.onSuccess(sdk)
        }
      } else {
        // The gate gets two separate signals: a STORAGE category, and the error's own retryable
        // flag.
        val retryable = error?.error?.category == Error.Category.STORAGE
        val retryableFailure = error?.error?.retryable == true
        Log.w("AppInstall", "init failed: ${error?.message}")
        // A null error still produces a -12 "init failed" result.
        val message = error?.message ?: "init failed"
        // Retryable failures report -1, permanent ones -12.
        val errorCode = if (retryableFailure) -1 else -12
        // When this returns true, the engine starts again at once from inside this callback.
        if (initState.tryStart(CancelHandle(errorCode, message), retryable, retryableFailure)) {
          // The gate asks for another attempt with the same configuration.
          startSdk(appContext, configuration)
        }
      }
    }
  }

  /**
   * Does nothing if no start has been recorded yet.
   */
  private fun restartFromPending() {
    val pending = pendingInit
    if (pending != null) {
      startSdk(pending.first, pending.second)
    }
  }

  fun onAppReady(
    context: Context,
    event: AppReadyEvent?,
  ) {
    // The event is ignored. Starting is left to init, which the gate makes idempotent.
    init(context)
  }

  // ---- Install data ----

  /**
   * Fetches install data, waiting up to [timeoutSeconds] (clamped to 0..120) for the engine.
   */
  fun getInstall(
    listener: InstallListener,
    timeoutSeconds: Int,
  ) {
    // Example: 300 s becomes 120000 ms, and -5 s becomes 0 ms.
    SdkUtils.awaitAttribution(
      initState,
      timeoutSeconds.toLong().coerceIn(0L, 120L) * 1000L,
      { elapsedRealtime() },
      SdkUtils.bindTimeoutLambda({ delay, task -> scheduleTask(delay, task) }, { task -> MainThread.runOnMainThread(task) }),
      { sdk, millis, reply -> getInstallData(sdk, millis, reply) },
      listener,
    )
  }

  fun getChannelInstall(
    listener: ChannelManager,
    timeoutSeconds: Int,
  ) {
    getInstall(listener, timeoutSeconds)
  }

  private fun deliverError(
    switch: ResultCallback,
    error: CancelHandle,
  ) {
    switch.onResult(null, error)
  }

  /**
   * Fetches install data from an engine already at hand, through the running
   * engine's dispatcher when it belongs to [sdk].
   */
  fun getInstallData(
    sdk: InstallPlusSdk,
    timeoutMillis: Long,
    callback: (InstallRequest?, CancelHandle?) -> Unit,
  ) {
    val effective = wrapInstallCallback(sdk, callback)
    // The limit is enforced again because callers may pass milliseconds directly.
    val timeout = timeoutMillis.coerceIn(0L, 120000L)
    // The dispatcher is used only when the running state holds this exact engine instance,
    // compared by identity.
    val dispatcher = synchronized(StartupCoordinator.lock) { (StartupCoordinator.state as? RunningState)?.takeIf { it.sdk === sdk }?.manager }
    if (dispatcher != null) {
      dispatcher.installAsync(timeout, effective)
    } else {
      sdk.getInstall(effective)
    }
  }

  private fun wrapInstallCallback(
    sdk: InstallPlusSdk,
    callback: (InstallRequest?, CancelHandle?) -> Unit,
  ): InstallPlusSdk.InstallCallback =
    InstallPlusSdk.InstallCallback { result, error ->
      onInstallDataResult(sdk, callback, result, error)
    }

  /**
   * Splits the engine's params into the channel code (`channelCode`, else `channel`)
   * and a JSON object of the remaining params (empty when there are none).
   */
  private fun buildChannelInfo(map: Map<String, String>): InstallRequest =
    InstallRequest().apply {
      // `channelCode` wins over `channel`. The channel is "" when neither key is present.
      val channelParam = map["channelCode"] ?: map["channel"] ?: ""
      var s = ""
      val remaining = LinkedHashMap<String, String>()
      for ((key, value) in map) {
        // Both channel keys are left out of params, even the one that was not used.
        if (key != "channelCode" && key != "channel") remaining[key] = value
      }
      // Example: {channel=a, x=1} gives channel "a" and params {"x":"1"}. {channel=a} alone gives
      // params "".
      if (remaining.isNotEmpty()) {
        val builder = StringBuilder()
        JsonCodec.writeValue(remaining, builder)
        s = builder.toString()
      }
      val entry = channelParam to s
      channel = entry.first
      params = entry.second
    }

  // ---- Wake-up intent relay ----

  /** Relays the engine's wake-up params for [intent] to [switch]. */
  fun handleWakeUp(
    intent: Intent?,
    session: String?,
    switch: ResultCallback,
    sdk: InstallPlusSdk,
  ) {
    sdk.handleWakeUp(intent) { params, error -> onWakeUpResult(sdk, session, switch, params, error) }
  }

  /**
   * Claims a scheme wake-up intent (keyed by the wake id from a `/c/<payload>` path)
   * and relays it to the engine. Returns false when the intent is not a `VIEW` intent
   * with a host or was launched from history.
   */
  fun tryHandleSchemeWakeUp(
    intent: Intent?,
    switch: ResultCallback,
  ): Boolean {
    if (!IntentChecks.isBrowsableViewIntent(intent)) return false
    // An intent re-delivered from the recents list is not handled again.
    if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false
    // The opened URL is untrusted input: only a well-formed wake id becomes a session key.
    val wakeId =
      try {
        val segments = intent?.data?.pathSegments
        // The path must be exactly `/c/<payload>`. Any other shape yields a null wake id.
        if (segments != null && segments.size == 2 && segments[0] == "c") {
          val payload = IdUtils.parseWakePayload(segments[1])
          payload?.second?.takeIf { IdUtils.isHex32(it) }
        } else {
          null
        }
      } catch (ignored: Exception) {
        // A malformed payload also yields a null wake id rather than throwing.
        null
      }
    return KeyedDeduper.claimKey(initState, pendingSessions, wakeId, { handleWakeUp(intent, wakeId, switch, it) }, { deliverError(switch, it) })
  }

  fun handleSchemeWakeUp(
    intent: Intent?,
    switch: ResultCallback,
  ) {
    if (!tryHandleSchemeWakeUp(intent, switch)) {
      // An intent that was not claimed is reported as -7.
      switch.onResult(null, CancelHandle(-7, "not a scheme wakeup intent"))
    }
  }

  private fun onWakeUpResult(
    sdk: InstallPlusSdk,
    session: String?,
    switch: ResultCallback,
    map: Map<String, String>,
    error: Error?,
  ) {
    if (error != null) {
      if (error.category == Error.Category.CLOSED) {
        // The engine behind this handle was closed: let the gate restart it and
        // release the wake id so the wake can be handled again.
        initState.resetIfCurrent(sdk)
        // The cache is locked because claims and releases can happen on different threads.
        if (session != null) synchronized(pendingSessions.cache) { pendingSessions.cache.remove(session) }
      }
      // The wake-up path passes true to toResultError, while the install-data path passes false.
      switch.onResult(null, SdkUtils.toResultError(error, true))
    } else {
      switch.onResult(buildChannelInfo(map), null)
    }
  }

  // ---- Install data, effect/register reporting ----

  fun onInstallDataResult(
    sdk: InstallPlusSdk,
    callback: (InstallRequest?, CancelHandle?) -> Unit,
    data: InstallData,
    error: Error?,
  ) {
    if (error != null) {
      // A closed engine lets the gate restart it.
      if (error.category == Error.Category.CLOSED) initState.resetIfCurrent(sdk)
      callback(null, SdkUtils.toResultError(error, false))
    } else {
      callback(buildChannelInfo(data.params), null)
    }
  }

  fun reportEffectPoint(
    value: String?,
    sdk: InstallPlusSdk,
  ) {
    // The point value has no field in an active event: report the active event and log the dropped value.
    Log.i("AppInstall", "reportEffectPoint('$value') mapped to an active event; point value is not carried")
    // The value is only logged, and the report carries just an active event.
    sdk.reportActive { z, sid, e -> onEffectPointReported(z, sid, e) }
  }

  fun reportEffectPoint(
    pointId: String?,
    millis: Long,
  ) {
    reportEffectPoint(pointId, millis, null)
  }

  /**
   * Counts an effect point. Foreground-only: an effect point reported while the app
   * is in the background is dropped.
   */
  fun reportEffectPoint(
    pointId: String?,
    millis: Long,
    value: Map<String, String>?,
  ) {
    // The foreground check comes before the gate, so nothing waits for the engine in the
    // background.
    if (!DeviceInfo.isAppForeground()) {
      logInfo("reportEffectPoint dropped: app is in the background, not counted as active")
      return
    }
    InitFailureReporter.reportInitFailureOn(initState, "reportEffectPoint", ::logWarning) { handle -> reportEffectPoint(pointId, handle) }
  }

  fun reportRegister() {
    // Each call generates a fresh register id.
    InitFailureReporter.reportInitFailureOn(initState, "reportRegister", ::warnRegister) { sdk ->
      sdk.reportRegister(SdkUtils.generateRegisterId()) { z, sid, e -> onRegisterReported(z, sid, e) }
    }
  }

  private fun onEffectPointReported(
    z: Boolean,
    sessionID: String?,
    e: Error?,
  ) {
    SdkUtils.notAcceptedMessage(z, "reportEffectPoint", e)?.let(::logWarning)
  }

  private fun onRegisterReported(
    z: Boolean,
    sessionID: String?,
    e: Error?,
  ) {
    SdkUtils.notAcceptedMessage(z, "reportRegister", e)?.let(::warnRegister)
  }

  // ---- Pre-init override sinks ----

  fun setServerDomain(domain: String?) {
    // A null or blank domain is ignored without a log.
    val serverDomain = (domain ?: "").trim()
    if (serverDomain.isEmpty()) return
    // Once the gate is settled, the endpoint can no longer change.
    if (initState.isSettled()) {
      Log.w("AppInstall", "setServerDomain after init is ignored; the endpoint is already frozen")
      return
    }
    // The domain is stored normalized, and init reads it later as the server URL.
    serverUrl.set(SdkUtils.normalizeServerUrl(serverDomain))
  }

  // ---- Helpers ----

  private fun logInfo(msg: String) {
    Log.i("AppInstall", msg)
  }

  private fun warnRegister(msg: String) {
    Log.w("AppInstall", msg)
  }

  private fun scheduleTask(
    delay: Long,
    block: () -> Unit,
  ) {
    // The delay is in milliseconds.
    scheduler.schedule(Runnable { block() }, delay, TimeUnit.MILLISECONDS)
  }

  private fun logWarning(msg: String) {
    Log.w("AppInstall", msg)
  }

  private fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

  private fun newScheduler(): ScheduledThreadPoolExecutor {
    // A single thread runs every install timeout.
    val executor = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable -> newTimeoutThread(runnable) })
    // Cancelled timeouts are removed from the queue right away instead of waiting for their delay.
    executor.setRemoveOnCancelPolicy(true)
    return executor
  }

  /**
   * As a daemon thread, it never keeps the process alive.
   */
  private fun newTimeoutThread(runnable: Runnable): Thread = Thread(runnable, "appinstall-compat-timeout").apply { isDaemon = true }
}
