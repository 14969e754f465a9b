/*
 * Process-wide entry point that lazily builds one ConfigClient from the application context and
 * forwards lifecycle triggers, endpoint changes and listener registrations to it. init must run
 * first: it stores the context, hooks activity callbacks and creates the client. Until then,
 * accessors return defaults and recordTag does nothing. Listeners added before the client exists
 * are kept in lists and replayed onto it when it is created. Both paths run under lock, so no
 * listener is lost or added twice.
 */
package app.stream

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import app.diagnostics.CrashReporter
import app.qoe.InstallIdProvider
import app.qoe.InstallIdStore
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object SdkManager {
    /**
     * Guards appContext, session creation, the listener lists and startedActivityCount, and
     * getOrCreateSession relies on its callers holding it.
     */
    private val lock = Any()
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var session: ConfigClient? = null
    
    private val readyListeners = CopyOnWriteArrayList<() -> Unit>()
    private val dataListeners = CopyOnWriteArrayList<(PlayerConfig) -> Unit>()
    private val eventListeners = CopyOnWriteArrayList<() -> Unit>()
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Counts started activities minus stopped ones, and a move from 0 to 1 marks a return to the
     * foreground.
     */
    private var startedActivityCount = 0

    private val WHITESPACE = Regex("\\s+")

    /**
     * These accessors read the current client and fall back to false, empty strings or defaults
     * until init has created it.
     */
    fun isActive(): Boolean = session?.isEnabled() == true

    fun getSessionId(): String = session?.getControlPlaneBase() ?: ""

    fun getInstallId(): String = session?.getInstallId() ?: ""

    fun getSettings(): PlayerConfig {
        return session?.getSnapshot() ?: PlayerConfig.defaults()
    }

    fun getLogState(): EffectiveLogPersist {
        return session?.getEffectiveLog() ?: EffectiveLogPersist.DEFAULT
    }

    fun getPlayerPolicy(): RemoteRuntimeConfig = getSettings().headerSet

    fun getConfigParameters(): Map<String, Any?> = getSettings().qoeSample

    fun recordTag(url: String) {
        val endpoint = url.trim()
        if (endpoint.isEmpty()) return
        synchronized(lock) {
            // Returning here leaves recordTag entirely, so before init no client is created and
            // setEndpoint is skipped; otherwise setEndpoint runs after the lock is released.
            if (appContext == null) return
            getOrCreateSession()
        }.setEndpoint(endpoint)
    }

    fun init(context: Context) {
        val client = synchronized(lock) {
            // A repeated init replaces the context but reuses the existing client, and the
            // lifecycle callbacks are registered only once.
            appContext = context.applicationContext
            registerLifecycle(context.applicationContext)
            getOrCreateSession()
        }
        // A non-blank global proxy address is applied as the endpoint once the lock has been
        // released.
        val remoteEndpoint = SdkGlobalSettings.proxyAddress.trim()
        if (remoteEndpoint.isNotEmpty()) {
            client.setEndpoint(remoteEndpoint)
        }
    }

    fun onForeground() {
        session?.scheduleFetch()
    }

    fun resume() {
        session?.scheduleRefetchOrDefer()
    }

    fun flush() {
        session?.scheduleInstallIdRefresh()
    }

    fun addReadyListener(cb: () -> Unit) {
        synchronized(lock) {
            eventListeners.addIfAbsent(cb)
            session?.addPersistListener(cb)
        }
    }

    fun removeReadyListener(cb: () -> Unit) {
        synchronized(lock) {
            readyListeners.remove(cb)
            session?.removeUpdateListener(cb)
        }
    }

    fun addDataListener(cb: (PlayerConfig) -> Unit) {
        synchronized(lock) {
            dataListeners.addIfAbsent(cb)
            session?.addApplyListener(cb)
        }
    }

    fun addEventListener(cb: () -> Unit) {
        synchronized(lock) {
            readyListeners.addIfAbsent(cb)
            session?.addUpdateListener(cb)
        }
    }

    private fun getOrCreateSession(): ConfigClient {
        session?.let { return it }
        // Throws IllegalStateException when no context is set, which is why recordTag checks it
        // and init sets it first.
        val context = checkNotNull(appContext)
        val installIdProvider = InstallIdProvider(InstallIdStore(context))
        // Each headersProvider call makes a fresh random UUID, returning its requestId with the
        // header map. The log-state file is named per process, falling back to default.
        // deviceInfoProvider divides the summary's second value by 1000 with integer division, so
        // 5500 becomes 5.
        val created = ConfigClient(
            scheduler = SdkConfigExecutor(),
            cache = SharedPrefsConfigStore(context),
            httpClient = HttpFetcher(),
            installIdProvider = installIdProvider::getInstallId,
            headersProvider = {
                val identity = SessionUtils.createSessionInfo(
                    context,
                    UUID.randomUUID().toString(),
                    installIdProvider::getInstallId,
                )
                identity.requestId to identity.toHeaderMap()
            },
            deviceId = sanitizeValue(Build.MODEL),
            cpuModel = getSocModel(),
            osVersion = sanitizeValue(Build.VERSION.RELEASE),
            sdkVersion = "2.2.1",
            dispatcher = MainThreadPoster()::postOnMain,
            appPackage = context.packageName,
            qoeKey = "qoek_TkrDKJSLNFZ5Zr-XdenFIBc-Wi3cqPhp".trim(),
            logStateStore = FileSessionStore(
                File(
                    context.filesDir,
                    "dc/logpersist/${LocalLogManager.getProcessName() ?: "default"}.json",
                ),
            ),
            reportProvider = LocalLogController::buildLogFileInfo,
            deviceInfoProvider = { CrashReporter.getIncidentSummary()?.let { it.first to it.second / 1000 } },
        )

        // Stored listeners are replayed before the client is published, and later add calls see a
        // non-null session and register on it directly.
        readyListeners.forEach(created::addUpdateListener)

        dataListeners.forEach(created::addApplyListener)
        eventListeners.forEach(created::addPersistListener)
        session = created
        return created
    }

    private fun registerLifecycle(context: Context) {
        if (lifecycleCallbacks != null) return
        // If the context is not an Application, no callbacks are registered and onForeground is
        // never triggered by activity starts.
        val application = context as? Application ?: return
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                // The first started activity means the app came to the foreground.
                val isForeground = synchronized(lock) {
                    val wasBackground = startedActivityCount == 0
                    startedActivityCount += 1
                    wasBackground
                }
                if (isForeground) onForeground()
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                synchronized(lock) {
                    // Clamped at zero so that a stop without a matching start cannot push the
                    // count negative.
                    startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        lifecycleCallbacks = callbacks
    }

    fun buildConfigUrl(
        baseUrl: String,
        installId: String,
        deviceId: String,
        osVersion: String,
        cpuModel: String,
        sdkType: String,
        sdkVersion: String,
        appPackage: String,
        logMode: String,
        configVersion: Int?,
        incidentType: String,
        incidentTimestampSec: Long?,
    ): String? {
        // Strips surrounding spaces and every trailing slash, so a base ending in '//' still gets
        // a single slash before live/sdk/config.
        val trimmedBase = baseUrl.trim().trimEnd('/')
        if (trimmedBase.isEmpty()) return null
        // The scheme check ignores case, and any other scheme or a blank install id yields null.
        if (!trimmedBase.startsWith("http://", true) &&
            !trimmedBase.startsWith("https://", true)
        ) {
            return null
        }
        if (installId.isBlank()) return null

        // Values are form-encoded, so an install id 'a b' becomes 'a+b', and each optional
        // parameter below is added only when non-blank.
        val builder = StringBuilder("$trimmedBase/live/sdk/config?install_id=${encodeParam(installId)}")
        if (deviceId.isNotBlank()) builder.append("&device_model=${encodeParam(deviceId)}")
        if (cpuModel.isNotBlank()) builder.append("&cpu_model=${encodeParam(cpuModel)}")
        if (osVersion.isNotBlank()) builder.append("&os_version=${encodeParam(osVersion)}")
        if (sdkType.isNotBlank()) builder.append("&sdk_type=${encodeParam(sdkType)}")
        if (sdkVersion.isNotBlank()) builder.append("&sdk_version=${encodeParam(sdkVersion)}")
        if (appPackage.isNotBlank()) builder.append("&app_package=${encodeParam(appPackage)}")
        // log_state and log_files go together and need both a non-blank mode and a version, while
        // incident fields further need a non-blank type and a timestamp above zero.
        if (logMode.isNotBlank() && configVersion != null) {
            builder.append("&log_state=${encodeParam(logMode)}")
            builder.append("&log_files=$configVersion")
            if (incidentType.isNotBlank() && incidentTimestampSec != null && incidentTimestampSec > 0L) {
                builder.append("&log_incident=${encodeParam(incidentType)}")
                builder.append("&log_incident_ts=$incidentTimestampSec")
            }
        }
        return builder.toString()
    }

    private fun encodeParam(value: String): String {
        // URLEncoder applies form encoding: spaces become '+' and UTF-8 bytes outside the
        // unreserved set become %XX escapes.
        return URLEncoder.encode(value, "UTF-8")
    }

    internal fun sanitizeValue(raw: String?): String {
        // Null becomes empty, and runs of whitespace collapse to one space, so '  Model \t X1 '
        // becomes 'Model X1'.
        val cleaned = raw?.trim()?.replace(WHITESPACE, " ").orEmpty()
        if (cleaned.isEmpty()) return ""
        // Placeholder values, in any letter case, become empty just like missing ones.
        if (cleaned.equals("unknown", true) ||
            cleaned.equals("n/a", true) ||
            cleaned.equals("none", true)
        ) {
            return ""
        }
        return cleaned.take(128)
    }

    internal fun getSocModel(): String {
        return try {
            // SOC_MODEL exists from API 31, and older devices or any throwable give an empty
            // string.
            if (Build.VERSION.SDK_INT >= 31) sanitizeValue(Build.SOC_MODEL) else ""
        } catch (_: Throwable) {
            ""
        }
    }
}
