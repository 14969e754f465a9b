/*
 * Keeps the host's local logging in line with the platform's log state and saves the resulting
 * on/off switch for each install and session. Platform events, host failures and SDK readiness all
 * call wakeWorker. It queues applyFromExecutor on one daemon thread, so updates run one at a time
 * in the order they were queued. A shared lock guards both initialization and each apply.
 * logWriter stays null until initialize runs, and until then nothing is saved.
 */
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
     * The check is repeated under the lock so that concurrent callers build one writer and
     * register the listeners only once. Because synchronized is inline, the inner return leaves
     * initialize itself, so only the call that initializes reaches the wake at the end.
     */
    fun initialize(context: Context, clock: Clock = BootCountReader(context)) {
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            val host = LocalLogManager
            logWriter = BootStateStore(
                stateDir = File(context.applicationContext.filesDir, "dc/logstate"),
                fileBaseName = host.getProcessName() ?: "default",
                bootCountProvider = clock::getPreferredRate,
                elapsedProvider = clock::elapsedRealtimeMs,
            )
            host.setOnFailed(::wakeOnStartup)
            SdkManager.addReadyListener(::wakeController)
            SdkManager.addDataListener(::onPlatformEvent)
            initialized = true
        }
        wakeController()
    }

    /**
     * The warning covers toggles that do not change whether logs are written. For example, turning
     * the host log off while the platform keeps logging still leaves writing on.
     */
    fun setHostLocalLog(enabled: Boolean) {
        val host = LocalLogManager
        val wasWriting = host.isLoggingActive()
        host.setEnabled(enabled) { this.currentPlatformLogLevel() }
        if (wasWriting == host.isLoggingActive()) {
            Logger.warn(
                "SDKLocalLog",
                "host local log ${if (enabled) "on" else "off (does not stop platform)"} -> unchanged, ${if (wasWriting) "writing" else "not writing"}",
            )
        }
        wakeController()
    }

    /**
     * Returns null when there is no log directory or it has no parent. The current switch is saved
     * before resolvePriorState runs, and logs are counted in the parent directory.
     */
    fun buildLogFileInfo(sessionKey: String, sessionId: String): LogReceipt? {
        val logDirectory = LocalLogManager.getLogDir() ?: return null
        val dcDirectory = logDirectory.parentFile ?: return null
        var priorState = resolveLogSwitch()
        logWriter?.let {
            it.writeState(priorState, sessionKey, sessionId)
            priorState = it.resolvePriorState(priorState, sessionKey, sessionId)
        }
        val files = DiagnosticsScanner.countLogs(dcDirectory)
        return LogReceipt(
            priorState,
            files,
        )
    }

    fun currentPlatformLogLevel(): LogLevel? =
        SdkManager.getLogState().takeIf { it.state == LogEffective.ON }?.level

    /**
     * Using a single thread means queued applies never overlap. Daemon threads do not keep the
     * process alive.
     */
    fun createExecutor(): Executor = Executors.newSingleThreadExecutor(::newLogThread)

    private fun newLogThread(runnable: Runnable): Thread =
        Thread(runnable, "dc-log-ctl").apply { isDaemon = true }

    private fun onPlatformEvent(event: PlayerConfig) {
        wakeWorker()
    }

    private fun wakeOnStartup() = wakeWorker()

    private fun wakeController() = wakeWorker()

    /**
     * If submitting the task throws, the error is logged as a warning and not rethrown.
     */
    fun wakeWorker() {
        runCatching { executor.execute { applyFromExecutor() } }
            .onFailure { Logger.warn("SDKLocalLog", "log controller wake failed: ${it.message}") }
    }

    /**
     * Does nothing while the host enable is locked. Host ON takes precedence and passes a null
     * level. Otherwise the platform's level is used when it is ON. Pending host state is applied
     * before the switch is saved.
     */
    fun applyFromExecutor() {
        synchronized(lock) {
            val host = LocalLogManager
            if (host.isEnableLocked()) return
            val (force, state) = host.snapshot()
            val config = SdkManager.getLogState()
            when {
                state == LocalLogState.ON -> host.onConfigChanged(true, null, force)
                config.state == LogEffective.ON -> host.onConfigChanged(true, config.level, force)
                else -> host.onConfigChanged(false, null, force)
            }
            host.applyPendingState()
            syncWriter(config)
        }
    }

    fun syncWriter(config: EffectiveLogPersist) {
        val writer = logWriter ?: return
        // Blank values in config fall back to SdkManager. If either is still missing, nothing is
        // written.
        val key = config.installId.takeIf { it.isNotBlank() } ?: SdkManager.getInstallId()
        val sessionId = config.controlPlane.takeIf { it.isNotBlank() } ?: SdkManager.getSessionId()
        if (key.isNullOrBlank() || sessionId.isNullOrBlank()) return
        writer.writeState(resolveLogSwitch(), key, sessionId)
    }

    /**
     * This reads as (host not ON and platform not ON) or file logging unavailable. For example,
     * host ON, platform OFF and file logging available gives ON.
     */
    fun resolveLogSwitch(): LogSwitch =
        if (getHostState() != LocalLogState.ON && SdkManager.getLogState().state != LogEffective.ON ||
            LocalLogManager.isFileLoggingUnavailable()
        ) {
            LogSwitch.OFF
        } else {
            LogSwitch.ON
        }

    fun getHostState(): LocalLogState = LocalLogManager.getLogState()
}
