package app.stream

import android.content.Context
import app.diagnostics.DiagnosticsScanner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object LocalLogController {
    @Volatile
    private var initialized = false
    private val lock = Any()
    @Volatile
    private var executor = createExecutor()
    @Volatile
    private var logWriter: BootStateStore? = null

    /**
     * Double-checked init. The volatile flag lets repeat calls skip the lock, and it is set last
     * so the listeners register only once. Every call still ends with a wake.
     */
    fun initialize(context: Context, clock: Clock = BootCountReader(context)) {
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            val host = LocalLogManager.shared
            logWriter = BootStateStore(
                dir = File(context.applicationContext.filesDir, "dc/logstate"),
                process = host.getProcessName() ?: "default",
                bootSeq = clock::bootCount,
                elapsed = clock::elapsedRealtimeMs,
            )
            host.setOnFailureCallback(::wakeOnStartup)
            SDKManager.addReadyListener(::wakeController)
            SDKManager.addDataListener(::onPlatformEvent)
            initialized = true
        }
        wakeController()
    }

    fun setHostLocalLog(enabled: Boolean) {
        val host = LocalLogManager.shared
        val wasWriting = host.isWriterHealthy()
        host.setEnabled(enabled) { this.currentPlatformLogLevel() }
        // Warns only when toggling left the writer's health unchanged, so the switch had no
        // visible effect.
        if (wasWriting == host.isWriterHealthy()) {
            Logger.warn(
                "SDKLocalLog",
                "host local log ${if (enabled) "on" else "off (does not stop platform)"} -> unchanged, ${if (wasWriting) "writing" else "not writing"}",
            )
        }
        wakeController()
    }

    fun buildLogFileInfo(sessionKey: String, sessionId: String): LogReceipt? {
        val logDirectory = LocalLogManager.shared.getLogDir() ?: return null
        val dcDirectory = logDirectory.parentFile ?: return null
        // If there is no writer, the current switch is returned as the prior state. Otherwise the
        // state is written before the prior state is resolved.
        var priorState = resolveLogSwitch()
        logWriter?.let {
            it.writeState(priorState, sessionKey, sessionId)
            priorState = it.resolvePriorState(priorState, sessionKey, sessionId)
        }
        val files = DiagnosticsScanner.instance.countLogs(dcDirectory)
        return LogReceipt(
            prior = priorState,
            files = files,
        )
    }

    fun currentPlatformLogLevel(): LogLevel? =
        SDKManager.getConfig().takeIf { it.state == LogEffective.ON }?.level

    fun createExecutor(): Executor = Executors.newSingleThreadExecutor(::newLogThread)

    private fun newLogThread(runnable: Runnable): Thread =
        Thread(runnable, "dc-log-ctl").apply { isDaemon = true }

    private fun onPlatformEvent(event: PlatformEvent) {
        wakeWorker()
    }

    private fun wakeOnStartup() = wakeWorker()

    private fun wakeController() = wakeWorker()

    fun wakeWorker() {
        // A failure to submit work is logged and swallowed, so callers and listeners never see it.
        runCatching { executor.execute { applyFromExecutor() } }
            .onFailure { Logger.warn("SDKLocalLog", "log controller wake failed: ${it.message}") }
    }

    fun applyFromExecutor() {
        // Takes the same lock as initialize, so applying never interleaves with setup.
        synchronized(lock) {
            val host = LocalLogManager.shared
            if (host.isClosed()) return
            val (force, state) = host.getSnapshot()
            val config = SDKManager.getConfig()
            // The host switch wins over platform config and passes no level. Platform ON passes
            // its configured level.
            when {
                state == LocalLogState.ON -> host.onConfigChanged(true, null, force)
                config.state == LogEffective.ON -> host.onConfigChanged(true, config.level, force)
                else -> host.onConfigChanged(false, null, force)
            }
            // Pending state is applied only after the config change above, then the writer is
            // synced with the same config snapshot.
            host.applyPendingState()
            syncWriter(config)
        }
    }

    fun syncWriter(config: PlayerConfig) {
        val writer = logWriter ?: return
        // Blank values in config fall back to SDKManager. If either is still missing, nothing is
        // written.
        val key = config.sessionKey?.takeIf { it.isNotBlank() } ?: SDKManager.getSessionKey()
        val sessionId = config.sessionId?.takeIf { it.isNotBlank() } ?: SDKManager.getSessionId()
        if (key.isNullOrBlank() || sessionId.isNullOrBlank()) return
        writer.writeState(resolveLogSwitch(), key, sessionId)
    }

    /**
     * && binds tighter than ||. The result is OFF when both sources are off, or whenever
     * isReadyOrDisabled is true.
     */
    fun resolveLogSwitch(): LogSwitch =
        if (getHostState() != LocalLogState.ON && SDKManager.getConfig().state != LogEffective.ON ||
            LocalLogManager.shared.isReadyOrDisabled()
        ) {
            LogSwitch.OFF
        } else {
            LogSwitch.ON
        }

    fun getHostState(): LocalLogState = LocalLogManager.shared.getLogState()
}
