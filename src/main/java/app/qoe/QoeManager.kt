/*
 * Holds the single QoeRuntime behind one lock and exposes its state to callers. start builds a
 * runtime through replaceClient, which carries over the session id, user id and pending listener
 * from the previous instance, installs the new runtime and only then releases the old one.
 * clientAutoStarted records whether the installed runtime came from start; updateEndpoint and
 * isActive honour only such runtimes, which QoeAutoInit relies on. The private FallbackQoeSink is
 * handed to each runtime as both listener and identity, and it reads back through the manager so
 * it sees whichever client is installed at call time.
 */
package app.qoe

import android.content.Context
import app.stream.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 仅对调用方暴露的 QOE 运行态门面。
 */
object QoeManager {

    private val lock = Any()
    private var client: QoeRuntime? = null
    private var pendingListener: RequestSender? = null
    private var pendingEnabled: Boolean? = null
    // 标记当前实例是否经由 start() 托管创建。
    private var clientAutoStarted = false
    // 统一桥接 QOE 内部 sessionId，重建实例时回灌新实例。
    private var bridgedSessionId: String? = null
    // 统一桥接 QOE 内部 userId，重建实例时回灌新实例。
    private var bridgedUserId: String? = null
    /**
     * One sink is shared by every runtime created here; it keeps no state of its own.
     */
    private val sink = FallbackQoeSink()

    fun start(context: Context, config: DCQoEConfig) {
        replaceClient(config, autoStarted = true) { cfg, listener, identified ->
            createClient(context, cfg, listener, identified)
        }
    }

    /**
     * 对外刷新 QOE 上报服务器地址；仅在托管运行时生效。
     */
    fun updateEndpoint(endpoint: String) {
        synchronized(lock) {
            // Ignored when no client exists or when the client was not installed through start.
            if (!clientAutoStarted) return
            client?.updateUploadUrl(endpoint)
        }
    }

    val sentCount: Long?
        get() = synchronized(lock) { client?.getMaxQueueSize() }

    val failedCount: Long?
        get() = synchronized(lock) { client?.summaryDowngradeTimeoutMs() }

    val droppedCount: Long?
        get() = synchronized(lock) { client?.sampleIntervalMs }

    val isUploading: Boolean
        get() = synchronized(lock) { client?.isEnabled() == true }

    val isEnabled: Boolean
        get() = synchronized(lock) { client?.isEnabled() == true }

    val isSampling: Boolean
        get() = synchronized(lock) { client?.isSummaryOnly() == true }

    /** 对外隐藏内部策略类型。 */
    internal val snapshot: QoeSessionFactory?
        get() = synchronized(lock) { client?.getControllerForTest() }

    fun stop() {
        synchronized(lock) {
            // release runs under lock, so no other manager call can observe a released client
            // still installed.
            client?.release()
            client = null
            clientAutoStarted = false
        }
    }

    val isStarted: Boolean
        get() = synchronized(lock) { client != null }

    val isActive: Boolean
        get() = synchronized(lock) { client != null && clientAutoStarted }

    internal fun runOnClient(action: () -> Unit) {
        // The client is captured under lock, but the action runs outside it, so a slow action does
        // not block the manager; the captured client may be replaced meanwhile.
        val current = synchronized(lock) { client } ?: return
        current.runInScope(action)
    }

    /**
     * 根据当前采样桶状态决定是否启用上报。
     */
    private fun shouldEnable(context: Context): Boolean {
        // Reads the sampling bucket anew each time the uploadAllowed lambda is invoked, rather
        // than once when the client is created.
        return SamplingBucket.INSTANCE.isSampled(context.applicationContext)
    }

    private fun createClient(
        context: Context,
        config: DCQoEConfig,
        listener: Listener,
        identified: IdentifiedItem
    ): QoeRuntime {
        val appContext = context.applicationContext
        return QoeRuntime(
            config,
            PackageInfoReader(appContext).readAppInfo(),
            "YOUR_QOE_INGEST_KEY",
            InstallIdProvider(InstallIdStore(appContext))::getInstallId,
            RealTimeSource.INSTANCE,
            DeviceInfoProvider.INSTANCE,
            NetworkInfoProvider(appContext),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            enabled = true,
            errorListener = QoeAutoInit,
            sessionPolicy = OutboxDatabase(appContext),
            anrSource = SessionStore(appContext),
            recordSource = AppExitInfoCollector(appContext),
            listener = listener,
            identity = identified,
            uploadAllowed = { shouldEnable(appContext) }
        )
    }

    /** 将预存的开关状态应用到即将创建/替换的 [DCQoEConfig] 上。 */
    private fun applyPendingEnabled(config: DCQoEConfig): DCQoEConfig {
        val pending = pendingEnabled ?: return config
        // A pending value overrides only an enabled config; a disabled config wins. For example,
        // enabled=true with pending=false gives false, while enabled=false with pending=true stays
        // false and is logged.
        val next = if (config.enabled) config.copy(enabled = pending) else {
            if (pending != config.enabled) {
                Logger.info("DCQoE", "ignore pending qoe enabled because init config provides one")
            }
            config
        }
        // Consumed once it has been applied or overridden.
        pendingEnabled = null
        return next
    }

    private fun replaceClient(
        config: DCQoEConfig,
        autoStarted: Boolean,
        factory: (DCQoEConfig, Listener, IdentifiedItem) -> QoeRuntime
    ) {
        synchronized(lock) {
            val old = client
            val savedPending = pendingEnabled
            val effective = applyPendingEnabled(config)
            val next = try {
                factory(effective, sink, sink)
            } catch (error: Exception) {
                // Restores the flag consumed by applyPendingEnabled, so a failed creation leaves
                // the old client and the pending state as they were.
                pendingEnabled = savedPending
                throw error
            }
            // Ids from the old client replace the earlier bridged values; a null from it keeps the
            // previous bridge.
            old?.getSessionId()?.let { bridgedSessionId = it }
            old?.getUserId()?.let { bridgedUserId = it }
            next.setSessionId(bridgedSessionId)
            next.setUserId(bridgedUserId)
            // 回填 SDK 事件监听器，避免实例替换导致丢失
            pendingListener?.let { next.setPolicyOverride(it) }
            client = next
            clientAutoStarted = autoStarted
            // The old client is released only after the new one is installed, still under the
            // lock.
            old?.release()
            next.syncPipelineState()
        }
    }

    private class FallbackQoeSink : Listener, IdentifiedItem {
        override fun getUserId(): String? = synchronized(lock) {
            // Falls back to the bridged ids when no client is installed, for example after stop.
            client?.getUserId() ?: bridgedUserId
        }

        override fun getSessionId(): String? = synchronized(lock) {
            client?.getSessionId() ?: bridgedSessionId
        }

        override fun logRecord(record: QoeRecord) {
            // Delivered outside the lock; records that arrive while no client is installed are
            // logged and dropped.
            val current = synchronized(lock) { client }
            if (current == null) {
                Logger.warn("DCQoE", "drop qoe record before init: sessionId=${record.sessionId}")
                return
            }
            current.logRecord(record)
        }
    }
}
