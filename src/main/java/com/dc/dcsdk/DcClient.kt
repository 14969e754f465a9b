/*
 * Plays one RTMP live stream at a time into a TextureView that it creates inside a caller's
 * container, and forwards kernel state, first-frame and failure events to a SessionListener.
 * Kernel and network callbacks are moved onto the main thread, and the top-level suspend functions
 * run in a main-dispatched scope, so the shared flags and jobs on DcClient are read and written
 * from the main thread. A 500 ms handler tick checks the open watchdog and the stall gate. Network
 * loss, kernel errors, stalls and reopen timeouts start or continue a counted recovery in
 * RecoveryController, and retries then run as coroutines. The generation counter and the
 * recoveryId let those coroutines drop results that belong to an earlier play or an earlier
 * recovery. Callers create the client, attach it to a view, call startPlay, and finish with stop
 * or release.
 */
package com.dc.dcsdk

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import app.render.RenderViewType
import app.qoe.LivePlaySession
import app.rtc.stats.RtcStatsCollector
import app.rtc.stats.RtmpStatsCollector
import app.stream.AspectMode
import app.stream.ConnectParams
import app.stream.DCLiveError
import app.stream.DCLiveRecoverySnapshot
import app.stream.ExpectedTracks
import app.stream.Logger
import app.stream.FailureReason
import app.stream.LatencyChasingUpdate
import app.stream.MediaProgressEvidence
import app.stream.PlaybackState
import app.stream.SdkGlobalSettings
import app.stream.RecoveryController
import app.stream.RecoveryOutcome
import app.stream.ResultCallback
import app.stream.SessionListener
import app.stream.SurfaceCapability
import app.stream.UrlClassifier
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.widget.AspectRatioTextureView
import stream.FailureKind
import stream.OpenMode
import app.stream.ProtocolAttemptResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import z.RecoveryConfig

/**
 * 直播播放器（日志 tag DCLiveVideoPlayer）：RTMP 经 [RtmpPlayer] 交给 ijkplayer，状态与首帧上报给
 * [SessionListener]；断网、内核错误与打开超时经 [RecoveryController] 计数重连，恢复流程见本文件的顶层函数。
 */
class DcClient private constructor(context: Context) {

    /** 首帧打点：从 startPlay 起算。 */
    class FrameLatencyState(val startedAtMs: Long) {
        /**
         * Stays 0 until markLatency stamps it from the first-frame coroutine.
         */
        var presentedAtMs = 0L
    }

    /** 待确认的外部 RTMP 源。 */
    class RouteTarget(val label: String)

    /** 当前恢复流程的视图。 */
    inner class RecoverySession {
        /**
         * Each of these three properties reads RecoveryController again on every access, so
         * nothing here is cached between reads.
         */
        val isActive: Boolean get() = recovery.hasRecovery()
        val snapshot: DCLiveRecoverySnapshot get() = recovery.snapshotOrLatest()
        val retryDelayMs: Long get() = recovery.getRetryIntervalMs()
    }

    internal class NetworkAvailability {
        @Volatile
        var available = true
    }

    /** 恢复期间媒体到达的连续时长。 */
    internal class ArrivalTracker {
        /**
         * A value of 0 means no arrival streak is running. sample measures from the later of the
         * streak start and the baseline: with a streak from 1000, a baseline of 1800 and now 3000,
         * it returns 1200.
         */
        private var streakStartMs = 0L

        fun recordArrival(nowMs: Long, arrived: Boolean) {
            // With arrivals at 1000 and 1500, the start stays at 1000. A false value resets it to
            // 0, and the next arrival at 2000 starts a new streak at 2000.
            streakStartMs = if (!arrived) 0L else if (streakStartMs == 0L) nowMs else streakStartMs
        }

        /** 自 [baselineMs] 以来连续到达的时长；中断时为 null。 */
        fun sample(nowMs: Long, baselineMs: Long): Long? =
            streakStartMs.takeIf { it != 0L }?.let { nowMs - maxOf(it, baselineMs) }
    }

    /**
     * Telemetry events are only written to the log under the player TAG.
     */
    internal class Telemetry {
        fun record(event: String, costMs: Long, recoveryId: Long) {
            Logger.info(TAG, "$event costMs=$costMs recoveryId=$recoveryId")
        }
    }

    private val appContext = context.applicationContext
    /**
     * This handler carries the watchdog ticks and the callbacks that runOnMain posts from other
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failing child from cancelling the others. The Main dispatcher
     * runs every launched recovery function on the main thread. release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val config = PlayerConfig.createDefault()
    private val stateHolder = PlayerStateHolder()
    /**
     * startPlay resets this watchdog and starts its open timer. Each tick checks it for timeouts,
     * and kernel open results and the first frame are reported to it.
     */
    private val watchdog = StreamOpenWatchdog()
    /**
     * The stall gate is started with the ticks and fed the kernel's traffic bytes and cache state
     * on every tick.
     */
    private val stallGate = ThrottleGate()
    /**
     * This tracker turns latency-chase updates into Start, Stop or Noop commands. resetRecovery
     * clears it.
     */
    private val chaseTracker = PlaybackTracker()
    internal val networkAvailability = NetworkAvailability()
    /**
     * The controller gets a monotonic clock and a live read of the network flag instead of a
     * copied value.
     */
    private val recovery = RecoveryController({ SystemClock.elapsedRealtime() }, { networkAvailability.available })
    private var listener: SessionListener? = null
    private var renderView: TextureView? = null
    private var surface: Surface? = null
    /**
     * An empty url means there is no source. Event handlers return early on it, and reset puts it
     * back to empty.
     */
    private var url = ""
    /**
     * Set on the first Playing state. After that, a Connecting report is mapped as a reconnect.
     */
    private var hasConnectedOnce = false
    private var firstFrameLatency: FrameLatencyState? = null
    private var capability: SurfaceCapability? = null
    /**
     * Holds the identity of the current tick runnable. A tick that finds it has been replaced or
     * cleared stops rescheduling itself.
     */
    private var watchdogTick: Runnable? = null
    private val qoe = LivePlaySession(context)
    /**
     * qoe.startPlay returns this value, and it is passed to every later qoe call so that reports
     * attach to the current play.
     */
    private var qoeGeneration: Long? = null
    private val stats = RtmpStatsCollector(scope, 1_000L)
    /**
     * Network callbacks may arrive off the main thread, so each one is routed through runOnMain.
     */
    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        override fun onNetworkAvailable() = runOnMain { this@DcClient.onNetworkRestored() }
        override fun onNetworkLost() = runOnMain { this@DcClient.onNetworkLost() }
    }
    /**
     * Every kernel callback moves to the main thread. The playerGeneration arguments are not used
     * here.
     */
    private val rtmpPlayer = RtmpPlayer(config, object : RtmpPlayer.Listener {
        override fun onStateChanged(code: PlayerStateCode, message: String, extras: Map<String, Any?>) =
            runOnMain { onPlayerState(code, message) }
        override fun onPrepared(playerGeneration: Long) = runOnMain { onKernelOpened() }
        override fun onFirstVideoFrame(playerGeneration: Long) = runOnMain { onFirstVideoFrame() }
        override fun onFirstAudioFrame(playerGeneration: Long) = runOnMain { onAudioAdvanced() }
        override fun onError(playerGeneration: Long, what: Int, extra: Int) = runOnMain { onKernelError(what, extra) }
    })

    internal val session = RecoverySession()
    internal val arrivalTracker = ArrivalTracker()
    internal val telemetry = Telemetry()
    internal val routeConfirmClient = RouteConfirmClient(appContext)
    /**
     * This identity token marks the pending recovery-confirmation coroutine. clearIfCurrent clears
     * it only while the token still belongs to that coroutine.
     */
    internal var recoveryToken: Any? = null
    /**
     * Each scheduler cancels the previous job before assigning a new one, so at most one retry or
     * offline deadline is pending.
     */
    internal var retryJob: Job? = null
    internal var routeJob: Job? = null
    /**
     * startPlay and stop increment this counter. Route coroutines capture it and discard their
     * outcome once it has changed.
     */
    internal var generation = 0L
    internal var isDestroyed = false
    /**
     * Set when an offline recovery starts. offlineRecoveryRetry consumes it, so one network
     * restoration triggers one immediate retry.
     */
    internal var isOfflineGraceActive = false
    /**
     * Set by reopenPlayer and cleared by the first video frame. While it is set, a KERNEL_OPEN
     * dispatch skips reattach.
     */
    internal var isReopening = false
    /**
     * recoveryStartMs and arrivalBaseline are set only when a new recovery begins, not when an
     * active one continues.
     */
    internal var recoveryStartMs = 0L
    internal var arrivalBaseline = 0L
    internal var lastProgressMs = 0L
    /**
     * Stays true until a first video frame or enough media progress clears it. isPlaybackHealthy
     * depends on it being false.
     */
    internal var isMediaPending = true

    /** 业务侧重连预算：次数与间隔（秒）。 */
    var reconnectCount: Int = 5
    /**
     * This value is in seconds and is converted back to milliseconds where it is used: a config
     * delay of 2000 ms gives 2.0, and 1.5 becomes 1500 ms.
     */
    var reconnectInterval: Double = config.retryDelayMs / 1000.0

    internal val isPlaybackHealthy: Boolean
        get() = stateHolder.state() == PlaybackState.Playing && !isMediaPending

    /**
     * Registers with the shared network manager. release removes the listener.
     */
    init {
        NetworkStateManager.getOrCreate().init(appContext)
        NetworkStateManager.getOrCreate().addListener(networkListener)
    }

    fun setSessionListener(listener: SessionListener?) {
        this.listener = listener
    }

    /** 在 [container] 里新建渲染视图，表面可用后交给内核。 */
    fun attachTo(container: ViewGroup, type: RenderViewType) {
        // Removing any earlier view first keeps at most one render view per client.
        detachRenderView()
        val view = AspectRatioTextureView(container.context)
        view.setFillsContainer(true)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // The Surface is kept so that releaseSurface can detach it from the kernel and
                // release it later.
                surface = Surface(texture).also { rtmpPlayer.setSurface(it) }
            }
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets the TextureView release the texture, because the surface that
            // wrapped it has just been released.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                releaseSurface()
                return true
            }
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        renderView = view
    }

    fun detachRenderView() {
        // Does nothing when no view is attached.
        val view = renderView ?: return
        renderView = null
        // The kernel is detached from the surface before the view leaves its parent.
        releaseSurface()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Only applies when the view is an AspectRatioTextureView. NONE clears the policy by passing
     * null.
     */
    fun setScaleMode(mode: AspectMode) {
        (renderView as? AspectRatioTextureView)?.setScalePolicy(
            when (mode) {
                AspectMode.NONE -> null
                AspectMode.ASPECT_FIT -> ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FIT)
                AspectMode.ASPECT_FILL -> ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FILL)
            },
        )
    }

    /** 开始播放 [url]；只有 RTMP 源由本播放器打开，其余种类上报失败。 */
    fun startPlay(url: String) {
        if (isDestroyed) return
        // An exception from resolveKind becomes null and is reported as "invalid".
        val kind = runCatching { UrlClassifier.resolveKind(url) }.getOrNull()
        if (kind != ResultCallback.RTMP) {
            reportFailure("unsupported_url", "live url must be rtmp(s): ${kind ?: "invalid"}", null)
            return
        }
        this.url = url
        // Incrementing the generation makes any route confirmation still running from the previous
        // play discard its outcome.
        generation++
        resetRecovery()
        hasConnectedOnce = false
        isMediaPending = true
        // The first-frame clock and the watchdog's open timer both start from this moment.
        firstFrameLatency = FrameLatencyState(SystemClock.elapsedRealtime())
        watchdog.reset()
        watchdog.beginOpen(SystemClock.elapsedRealtime())
        stallGate.reset()
        // Converts seconds to milliseconds, for example 2.5 becomes 2500.
        rtmpPlayer.reconnectDelay = (reconnectInterval * 1000).toLong()
        // Only the raw path of the URL is passed to QoE. A URL that fails to parse passes null.
        qoeGeneration = qoe.startPlay(ConnectParams.RTMP, null, runCatching { java.net.URI(url).rawPath }.getOrNull())
        rtmpPlayer.play(MediaSource.Url(url))
        // The stats collector reads the kernel engine again on each sample and forwards every
        // sample to QoE with the current generation.
        stats.start({ rtmpPlayer.engine }, { qoe.onStats(it, qoeGeneration) }, null, { null })
        startWatchdogTicks()
        // Route confirmation runs in parallel with playback and does not block it.
        confirmRoute(url)
    }

    /** 同实例换源。 */
    fun switchStream(url: String): Boolean {
        // The kernel is stopped and reset before startPlay, which also increments the generation.
        if (isDestroyed || url.isEmpty()) return false
        rtmpPlayer.stop()
        rtmpPlayer.reset()
        startPlay(url)
        return true
    }

    /** 同源重拉；没有源时返回 false。 */
    fun reload(): Boolean {
        // Works after stop, because stop keeps url. It returns false after reset, which clears
        // url.
        if (isDestroyed || url.isEmpty()) return false
        return switchStream(url)
    }

    fun pause() {
        rtmpPlayer.pause()
    }

    fun resume() {
        rtmpPlayer.resume()
    }

    fun isPlaying(): Boolean = rtmpPlayer.isPlaying

    fun setMuted(muted: Boolean) {
        rtmpPlayer.setMuted(muted)
    }

    fun setPlayoutVolume(volume: Float) {
        rtmpPlayer.setVolume(volume)
    }

    /**
     * Increments the generation and cancels the route job, ends the recovery, and then stops the
     * kernel and the stats. url is left in place.
     */
    fun stop() {
        generation++
        stopWatchdogTicks()
        routeJob?.cancel()
        routeJob = null
        resetRecovery()
        rtmpPlayer.stop()
        stats.stop()
        qoe.endUserStop(qoeGeneration)
    }

    /**
     * Clearing url makes the error and network handlers ignore later events and makes reload
     * return false.
     */
    fun reset() {
        rtmpPlayer.reset()
        url = ""
    }

    /**
     * A second call does nothing. stop runs before isDestroyed is set. The scope is cancelled
     * after the kernel is released, which ends every pending coroutine.
     */
    fun release() {
        if (isDestroyed) return
        stop()
        isDestroyed = true
        NetworkStateManager.getOrCreate().removeListener(networkListener)
        detachRenderView()
        rtmpPlayer.release()
        scope.cancel()
        listener = null
    }

    // ── 内核事件 ──

    private fun onPlayerState(code: PlayerStateCode, message: String) {
        // State codes that do not map to a PlaybackState are ignored.
        val mapped = PlayerStateHolder.mapPlayerState(code) ?: return
        // A connecting report after the stream has played is a reconnect.
        val state = if (mapped == PlaybackState.Connecting && hasConnectedOnce) {
            // nextOnReconnect picks the reconnect state from the current state.
            PlayerStateHolder.nextOnReconnect(stateHolder.state(), hasConnectedOnce)
        } else {
            mapped
        }
        if (state == PlaybackState.Playing) hasConnectedOnce = true
        // The log, QoE and the listener are notified only when setState returns true.
        if (stateHolder.setState(state)) {
            Logger.info(TAG, "state=$state reason=$message")
            qoe.onPlayerState(state, message, qoeGeneration)
            listener?.onInfo(this, state)
        }
    }

    private fun onKernelOpened() {
        // A successful open is reported to the watchdog, and the state is then set to Playing with
        // the reason "prepared".
        watchdog.onKernelOpenResult(true, SystemClock.elapsedRealtime())
        rtmpPlayer.updateState(PlayerStateCode.SCPlayerStatePlaying, "prepared")
    }

    private fun onFirstVideoFrame() {
        // The first video frame ends the watchdog's open tracking, clears the reopen flag and
        // marks media as arrived.
        watchdog.markSucceeded()
        isReopening = false
        isMediaPending = false
        lastProgressMs = SystemClock.elapsedRealtime()
        firstFrameLatency?.let { latency -> scope.launch { firstFramePresented(this@DcClient, latency) } }
        qoe.onFirstVideoFrame(qoeGeneration)
        listener?.onDuration(this, 0L)
        // During a recovery, video is counted as recovered. A new token then replaces any earlier
        // one, and a confirmation is launched with 0 extra delay, which means it waits 4 s.
        if (session.isActive) {
            applyMediaProgress(false, true)
            val id = session.snapshot.recoveryId
            val job = Ref.ObjectRef<Any?>()
            recoveryToken = Any().also { job.element = it }
            scope.launch { recoveryConfirmation(0L, this@DcClient, "first_frame", id, job) }
        }
    }

    private fun onKernelError(what: Int, extra: Int) {
        if (isDestroyed || url.isEmpty()) return
        val reason = "player_error what=$what extra=$extra"
        Logger.warn(TAG, reason)
        // REMEDY_FAILURE is treated as a failed open and goes through handleWatchdog.
        // RUNTIME_POLICY schedules a delayed retry. IGNORE does nothing.
        when (watchdog.decideRecovery()) {
            FailureKind.REMEDY_FAILURE -> handleWatchdog(watchdog.onKernelOpenResult(false, SystemClock.elapsedRealtime()))
            FailureKind.RUNTIME_POLICY -> scheduleRecovery(reason, false)
            FailureKind.IGNORE -> Unit
        }
    }

    // ── 断网恢复 ──

    private fun onNetworkLost() {
        // The flag is cleared before the guard, so availability is tracked even when there is no
        // source.
        networkAvailability.available = false
        if (isDestroyed || url.isEmpty()) return
        scope.launch { rtmpPlayer.networkLostHandler() }
        val id = beginRecovery("network_lost")
        scope.launch { offlineRecoveryStart(this@DcClient) }
        retryJob?.cancel()
        // Replaces any pending retry with a 15 s deadline. A network restoration before then
        // triggers a retry through the grace flag.
        retryJob = scope.launch { offlineRecoveryDeadline(OFFLINE_GRACE_MS, this@DcClient, id, "network_lost") }
    }

    private fun onNetworkRestored() {
        networkAvailability.available = true
        if (isDestroyed || url.isEmpty()) return
        // The kernel's restore handler runs first, and then the retry, which happens only if the
        // grace flag is still set.
        scope.launch {
            rtmpPlayer.networkRestoredHandler()
            offlineRecoveryRetry(this@DcClient)
        }
    }

    /** 开始（或沿用）一次恢复，返回其 id。 */
    private fun beginRecovery(reason: String): Long {
        // Activity is read before begin, so only a recovery that was not already active resets the
        // timing fields and notifies the listener with true.
        val active = session.isActive
        // The attempt budget comes from reconnectCount and reconnectInterval as they are at this
        // moment.
        val snapshot = recovery.begin(
            reason,
            "rtmp",
            RecoveryConfig(reconnectCount, (reconnectInterval * 1000).toLong()),
            ExpectedTracks.UNKNOWN,
        )
        if (!active) {
            recoveryStartMs = SystemClock.elapsedRealtime()
            arrivalBaseline = recoveryStartMs
            isMediaPending = true
            listener?.onDetails(this, true, reason, snapshotDetails())
        }
        return snapshot.recoveryId
    }

    private fun scheduleRecovery(reason: String, immediate: Boolean) {
        val id = beginRecovery(reason)
        retryJob?.cancel()
        // When immediate is false, the retry waits retryDelayMs first. Either way, it runs only if
        // the recovery with this id is still current.
        retryJob = scope.launch { pendingRetryJob(immediate, this@DcClient, id, reason) }
    }

    /** 下一次重连尝试；预算用完时上报失败。 */
    internal fun startRecovery(reason: String) {
        if (isDestroyed || url.isEmpty()) return
        // A null result from nextAttempt is treated as an exhausted budget and ends playback with
        // a failure.
        if (recovery.nextAttempt() == null) {
            reportFailure("recovery_exhausted", "recovery attempts exhausted: $reason", null)
            return
        }
        Logger.info(TAG, "recovery attempt ${session.snapshot.attempt}/${session.snapshot.maxAttempts} reason=$reason")
        rtmpPlayer.startReconnect()
    }

    /**
     * Cancelling the pending job first prevents a second attempt for the same recovery.
     */
    internal fun retryNow() {
        retryJob?.cancel()
        retryJob = null
        startRecovery(session.snapshot.reasonCode ?: "retry")
    }

    internal fun isCurrentRecovery(recoveryId: Long): Boolean =
        !isDestroyed && session.isActive && session.snapshot.recoveryId == recoveryId

    /**
     * Stops the ticks, completes any active recovery as FAILED, cancels the retry and stops kernel
     * reconnects. onFailure is sent even when the state was already Failed.
     */
    internal fun reportFailure(code: String, message: String, cause: Throwable?) {
        Logger.warn(TAG, "failure $code: $message")
        stopWatchdogTicks()
        session.snapshot.takeIf { session.isActive }?.let { recovery.complete(it.recoveryId, RecoveryOutcome.FAILED, code) }
        retryJob?.cancel()
        retryJob = null
        rtmpPlayer.stopReconnect()
        if (stateHolder.setState(PlaybackState.Failed)) listener?.onInfo(this, PlaybackState.Failed)
        qoe.onError(code, message, qoeGeneration)
        listener?.onFailure(this, DCLiveError(code, message, cause, FAILURE_CODE))
    }

    internal fun recordRecoveryDelay(elapsedMs: Long) {
        telemetry.record("recovery_confirmed", elapsedMs, session.snapshot.recoveryId)
        finishRecovery()
    }

    /**
     * finishRecovery reports to QoE and clears the grace flag with the reason "recovered".
     * completeRecovery passes its own reason to the listener and does neither of those things.
     */
    internal fun finishRecovery() {
        val snapshot = session.snapshot.takeIf { session.isActive } ?: return
        // QoE is told only when complete returns a non-null value.
        recovery.complete(snapshot.recoveryId, RecoveryOutcome.RECOVERED)?.let { qoe.onRecoveryCompleted(it, false, capability?.name) }
        isOfflineGraceActive = false
        listener?.onDetails(this, false, "recovered", snapshotDetails())
    }

    internal fun completeRecovery(reason: String) {
        val snapshot = session.snapshot.takeIf { session.isActive } ?: return
        recovery.complete(snapshot.recoveryId, RecoveryOutcome.RECOVERED, reason)
        listener?.onDetails(this, false, reason, snapshotDetails())
    }

    internal fun reportRecovery(reason: String) {
        // The cost is the time elapsed since the current recovery began.
        telemetry.record(reason, SystemClock.elapsedRealtime() - recoveryStartMs, session.snapshot.recoveryId)
    }

    internal fun markMissingTrack(code: String) {
        Logger.warn(TAG, "recovery $code")
    }

    /** 按音视频是否仍在的轨道重新标记期望轨道。 */
    internal fun reattach(audio: Boolean, video: Boolean) {
        // For example, audio without video maps to AUDIO_ONLY, and neither track maps to UNKNOWN.
        recovery.setExpectedTracks(
            when {
                audio && video -> ExpectedTracks.AUDIO_VIDEO
                video -> ExpectedTracks.VIDEO_ONLY
                audio -> ExpectedTracks.AUDIO_ONLY
                else -> ExpectedTracks.UNKNOWN
            },
        )
    }

    internal fun reopenPlayer() {
        // The flag is set before the reconnect so that the next first video frame clears it.
        isReopening = true
        watchdog.awaitReopen(SystemClock.elapsedRealtime())
        rtmpPlayer.startReconnect()
    }

    /**
     * Audio is required only when minFrames is above 0. For example, the first frame passes
     * (false, true) and so checks only video, and playerStateSync passes 8.
     */
    internal fun applyMediaProgress(audio: Boolean, video: Boolean, minFrames: Int = 1) {
        if (audio) recovery.recoverAudio()
        if (video) recovery.recoverVideo()
        isMediaPending = !recovery.hasRecoveredTracks(audio && minFrames > 0, video)
    }

    internal fun applyCapability(capability: SurfaceCapability) {
        this.capability = capability
    }

    internal fun onSurfaceRecovered() {
        recovery.recoverVideo()
    }

    internal fun onAudioAdvanced() {
        recovery.recoverAudio()
        qoe.onFirstAudioFrame(qoeGeneration)
        listener?.onBytes(this, 0L)
    }

    internal fun onVideoPresented() {
        lastProgressMs = SystemClock.elapsedRealtime()
    }

    internal fun markLatency(latency: FrameLatencyState, event: String) {
        latency.presentedAtMs = SystemClock.elapsedRealtime()
        telemetry.record(event, latency.presentedAtMs - latency.startedAtMs, session.snapshot.recoveryId)
    }

    /** 追延迟开始（倍速）与结束，经 PlaybackTracker 去重后上报。 */
    internal fun applyLatencyChase(playerGeneration: Long, failed: Boolean, update: LatencyChasingUpdate) {
        // An active chase is requested only when the update did not fail and its speed is not 1.
        // For example, speed 1.25 gives Start(1.25), which sets the speed and calls onProgress. A
        // later Stop restores 1f and calls onStarted.
        when (val command = chaseTracker.start(playerGeneration, !failed && update.speed != 1f, update.speed)) {
            is PlaybackCommand.Start -> {
                rtmpPlayer.setSpeed(command.speed)
                listener?.onProgress(this, command.speed)
            }
            PlaybackCommand.Stop -> {
                rtmpPlayer.setSpeed(1f)
                listener?.onStarted(this)
            }
            PlaybackCommand.Noop -> Unit
        }
    }

    /** WHEP 没有客户端：协议尝试的结果只记入遥测。 */
    internal fun handleProtocolResult(result: ProtocolAttemptResult, attemptEpoch: Long) {
        telemetry.record(if (result.success) "protocol_ok" else "protocol_failed", result.elapsedMs, attemptEpoch)
    }

    // ── 路由确认 ──

    /** 设置了代理时确认外部 RTMP 路由；确认期间照常播放。 */
    private fun confirmRoute(url: String) {
        // Trimming makes a proxy address that is only whitespace count as unset.
        val proxy = SdkGlobalSettings.proxyAddress.trim()
        // Any previous route job is cancelled even when there is no proxy.
        routeJob?.cancel()
        routeJob = null
        if (proxy.isEmpty()) return
        val generation = generation
        // The generation and the recoveryId are captured when the job launches, and the target
        // label is the play URL.
        routeJob = scope.launch { routeConfirmLoop(generation, this@DcClient, session.snapshot.recoveryId, proxy, RouteTarget(url)) }
    }

    /** sink 模式改连确认的节点；passthrough 不改。 */
    internal fun onRouteResolved(outcome: RequestOutcome.Resolved, generation: Long, recoveryId: Long, costMs: Long) {
        telemetry.record("route_resolved", costMs, recoveryId)
        // Telemetry is recorded first. The outcome is then ignored for a stale generation or for
        // any mode other than SINK.
        if (generation != this.generation || outcome.decision.mode != app.stream.ConnectMode.SINK) return
        val decision = outcome.decision
        val port = decision.connectPort?.let { ":$it" } ?: ""
        val rerouted = "${outcome.source.scheme}://${decision.connectHost}$port${outcome.source.rawPath}" +
            (outcome.source.rawQuery?.let { "?$it" } ?: "")
        // Plays the rerouted URL on the same kernel without incrementing the generation.
        rtmpPlayer.play(MediaSource.Url(rerouted))
    }

    internal fun onRouteRejected(generation: Long, recoveryId: Long, costMs: Long) {
        telemetry.record("route_rejected", costMs, recoveryId)
        // A rejection fails playback only if it belongs to the current generation.
        if (generation == this.generation) reportFailure("route_rejected", "external rtmp route rejected", null)
    }

    // ── 打开看门狗与卡顿检测 ──

    private fun startWatchdogTicks() {
        // Any running tick is cancelled first, so only one tick chain is ever scheduled.
        stopWatchdogTicks()
        stallGate.start(SystemClock.elapsedRealtime(), 0L)
        val tick = object : Runnable {
            override fun run() {
                if (isDestroyed) return
                val now = SystemClock.elapsedRealtime()
                // Whether playback is paused is passed to the watchdog together with the current
                // time.
                val paused = stateHolder.state() == PlaybackState.Paused
                handleWatchdog(watchdog.checkTimeout(now, paused))
                // A failure reported by this tick, or a stop from a listener, ends the ticks.
                if (watchdogTick !== this) return
                // The stall gate is given the kernel's traffic bytes, the time, and whether any
                // media is cached.
                if (stallGate.shouldTrigger(rtmpPlayer.trafficBytes, now, rtmpPlayer.cachedMs > 0L)) {
                    listener?.onStateChanged(this@DcClient, true, "stall")
                    // A stall schedules a retry with no delay.
                    scheduleRecovery("stall", true)
                }
                // Reschedules only if no failure or stop replaced or cleared this tick while it
                // ran.
                if (watchdogTick === this) mainHandler.postDelayed(this, TICK_MS)
            }
        }
        watchdogTick = tick
        mainHandler.postDelayed(tick, TICK_MS)
    }

    private fun stopWatchdogTicks() {
        watchdogTick?.let { mainHandler.removeCallbacks(it) }
        watchdogTick = null
    }

    private fun handleWatchdog(result: ReconnectState) {
        when (result) {
            ReconnectState.Idle -> Unit
            is ReconnectState.Reopen -> {
                // A reopen joins or begins a recovery and uses up one attempt. If the budget is
                // exhausted, playback fails. Otherwise a REOPEN dispatch is launched, which checks
                // the recoveryId again before acting.
                val id = beginRecovery(result.reason)
                if (recovery.nextAttempt() == null) {
                    reportFailure("recovery_exhausted", "reopen budget exhausted: ${result.reason}", null)
                    return
                }
                scope.launch { openModeDispatch(this@DcClient, id, OpenMode.REOPEN, rtmpPlayer) }
            }
            is ReconnectState.Exhausted -> reportFailure("open_timeout", result.reason, null)
        }
    }

    /**
     * Clears only the recovery state. url, hasConnectedOnce and the ticks are left unchanged.
     */
    private fun resetRecovery() {
        retryJob?.cancel()
        retryJob = null
        recoveryToken = null
        isOfflineGraceActive = false
        isReopening = false
        recovery.reset()
        chaseTracker.reset()
    }

    /**
     * A missing reason code becomes an empty string in the details map.
     */
    private fun snapshotDetails(): Map<String, String> = session.snapshot.let {
        mapOf(
            "recoveryId" to it.recoveryId.toString(),
            "attempt" to it.attempt.toString(),
            "maxAttempts" to it.maxAttempts.toString(),
            "reason" to (it.reasonCode ?: ""),
        )
    }

    private fun releaseSurface() {
        rtmpPlayer.setSurface(null)
        surface?.release()
        surface = null
    }

    private fun runOnMain(action: () -> Unit) {
        // Runs the action inline when already on the main thread, and posts it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    companion object {
        private const val TAG = "DCLiveVideoPlayer"
        private const val TICK_MS = 500L
        /** 断网后等待网络恢复的宽限期。 */
        private const val OFFLINE_GRACE_MS = 15_000L
        /**
         * Every DCLiveError from reportFailure carries this code.
         */
        private const val FAILURE_CODE = 3001
        /** 路由确认失败后的重试间隔：两次重试，共三次请求。 */
        internal val routeRetryDelays = longArrayOf(500L, 1000L)

        /**
         * The constructor is private, so this is the only way to create a client.
         */
        fun create(context: Context): DcClient = DcClient(context)
    }
}

/**
 * The comparison uses identity, so a newer confirmation's token is never cleared by an older
 * coroutine.
 */
fun clearIfCurrent(
    dc: DcClient,
    job: Ref.ObjectRef<Any?>
) {
    if (dc.recoveryToken === job.element) {
        dc.recoveryToken = null
    }
}

/**
 * The same three checks as isCurrentRecovery, evaluated from outside the class.
 */
fun isStillValid(
    dc: DcClient,
    id: Long
): Boolean {
    return !dc.isDestroyed &&
            dc.session.isActive &&
            dc.session.snapshot.recoveryId == id
}

/**
 * Suspends nothing. It reattaches the tracks only while the given recovery is still current.
 */
suspend fun delayedRestart(
    dc: DcClient,
    recoveryId: Long,
    audio: Boolean,
    video: Boolean
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        dc.reattach(audio, video)
    }
}

internal suspend fun delayedPlayback(
    dc: DcClient,
    result: ProtocolAttemptResult,
    attemptEpoch: Long
) {
    dc.handleProtocolResult(
        result,
        attemptEpoch
    )
}

/**
 * Reads retryDelayMs once when the wait starts, for example 2000 ms, and then checks again that
 * the recovery id is still current.
 */
suspend fun pendingRetryJob(
    immediate: Boolean,
    dc: DcClient,
    id: Long,
    reason: String
) {
    if (!immediate) {
        delay(dc.session.retryDelayMs)
    }
    if (!dc.isDestroyed &&
        dc.session.isActive &&
        dc.session.snapshot.recoveryId == id
    ) {
        // The job clears its own reference before the attempt, so a later cancel does not target a
        // job that has already finished.
        dc.retryJob = null
        dc.startRecovery(reason)
    }
}

suspend fun offlineRecoveryStart(
    dc: DcClient
) {
    dc.isOfflineGraceActive = true
}

suspend fun offlineRecoveryRetry(
    dc: DcClient
) {
    // Only the first restoration after a loss retries. finishRecovery and resetRecovery also clear
    // this flag.
    if (!dc.isOfflineGraceActive) {
        return
    }
    dc.isOfflineGraceActive = false
    dc.retryNow()
}

suspend fun offlineRecoveryDeadline(
    delayMs: Long,
    dc: DcClient,
    id: Long,
    reason: String
) {
    delay(delayMs)
    if (dc.isDestroyed ||
        !dc.session.isActive ||
        dc.session.snapshot.recoveryId != id
    ) {
        return
    }
    dc.retryJob = null
    // At the deadline, validated internet triggers an immediate retry. Without it, playback fails.
    if (NetworkStateManager.getOrCreate()
            .hasValidatedInternet()
    ) {
        dc.isOfflineGraceActive = false
        Logger.info(
            "DCLiveVideoPlayer",
            "Network restored at offline recovery deadline; retry immediately"
        )
        dc.retryNow()
        return
    }
    dc.reportFailure(
        "recovery_exhausted",
        "recovery attempts exhausted after offline grace: $reason",
        null
    )
}

/**
 * Waits confirmDelayMs plus 4000 ms first, so the first-frame call with 0 waits 4 s, and it stops
 * if the recovery has changed.
 */
suspend fun recoveryConfirmation(
    confirmDelayMs: Long,
    dc: DcClient,
    reason: String,
    id: Long,
    job: Ref.ObjectRef<Any?>
) {
    delay(confirmDelayMs + 4000L)
    if (!isStillValid(dc, id)) {
        clearIfCurrent(dc, job)
        return
    }
    while (true) {
        val elapsed =
            SystemClock.elapsedRealtime() -
                    dc.recoveryStartMs
        // This reads as (network up and healthy) or (more than 2000 ms since the recovery began).
        // For example, a start at 10000 and now 14500 gives 4500, which is above 2000.
        val progressHealthy =
            dc.networkAvailability.available &&
                    dc.isPlaybackHealthy ||
                    elapsed > 2000L
        if (progressHealthy) {
            clearIfCurrent(dc, job)
            dc.recordRecoveryDelay(elapsed)
            return
        }
        // Time still missing before the 4 s confirmation window is reached.
        val remainingMs =
            dc.arrivalTracker.sample(
                SystemClock.elapsedRealtime(),
                dc.arrivalBaseline
            )?.let {
                // For example, a 1500 ms streak leaves 2500 ms, which is waited out before the
                // loop checks again.
                4000L - it
            }
        if (remainingMs != null &&
            remainingMs > 0
        ) {
            delay(remainingMs)
            if (!isStillValid(dc, id)) {
                clearIfCurrent(dc, job)
                return
            }
            continue
        }
        // The token is cleared before either exit. A null value means the arrival streak was
        // interrupted, so the recovery is left open.
        clearIfCurrent(dc, job)
        if (remainingMs == null) {
            Logger.warn(
                "DCLiveVideoPlayer",
                "Recovery confirmation deferred: arrival interrupted"
            )
            return
        }
        // If media has arrived, finishRecovery runs. Otherwise the recovery is completed with the
        // caller's reason.
        if (!dc.isMediaPending) {
        dc.finishRecovery()
        } else {
        dc.completeRecovery(reason)
        }
        return
    }
}

/**
 * Acts only while the given recovery is current. KERNEL_OPEN reattaches the kernel's tracks unless
 * a reopen is in progress, and REOPEN reopens the player.
 */
suspend fun openModeDispatch(
    dc: DcClient,
    recoveryId: Long,
    openMode: OpenMode,
    rtmpPlayer: RtmpPlayer
) {
    if (!dc.isCurrentRecovery(recoveryId)) {
        return
    }
    when (openMode) {
        OpenMode.KERNEL_OPEN ->
            if (!dc.isReopening) {
                dc.reattach(
                    rtmpPlayer.hasAudioTrack,
                    rtmpPlayer.hasVideoTrack
                )
            }
        OpenMode.REOPEN ->
            dc.reopenPlayer()
    }
}

/**
 * Waits the sum of both delays. Only when this recovery is still active and media is no longer
 * pending does it log the missing-track code and record telemetry.
 */
suspend fun mediaTrackCheck(
    baseDelayMs: Long,
    privacyDelayMs: Long,
    dc: DcClient,
    recoveryId: Long
) {
    delay(baseDelayMs + privacyDelayMs)
    val snapshot = dc.session.snapshot
    if (!dc.session.isActive ||
        snapshot.recoveryId != recoveryId ||
        dc.isMediaPending
    ) {
        return
    }
    dc.markMissingTrack(
        "EXPECTED_MEDIA_TRACK_MISSING"
    )
    dc.reportRecovery(
        "expected_media_track_missing"
    )
}

/**
 * Drops the update when the recovery has changed or when the kernel's playerGeneration differs
 * from the one the update was made for.
 */
suspend fun deferredTrackSwitch(
    dc: DcClient,
    recoveryId: Long,
    playerGeneration: Long,
    rtmpPlayer: RtmpPlayer,
    failed: Boolean,
    update: LatencyChasingUpdate
) {
    if (dc.isDestroyed ||
        !dc.isCurrentRecovery(recoveryId)
    ) {
        return
    }
    if (playerGeneration !=
        rtmpPlayer.playerGeneration
    ) {
        return
    }
    dc.applyLatencyChase(
        playerGeneration,
        failed,
        update
    )
}

/**
 * Traffic in either direction extends the arrival streak. Without any media or video-traffic
 * progress it returns early. Video counts as progressing on traffic, on a decoded frame, or when
 * the kernel reports live, with minFrames set to 8.
 */
suspend fun playerStateSync(
    dc: DcClient,
    recoveryId: Long,
    progress: MediaProgressEvidence,
    rtmpPlayer: RtmpPlayer
) {
    if (!dc.isCurrentRecovery(recoveryId)) {
        return
    }
    if (dc.session.isActive) {
        dc.arrivalTracker.recordArrival(
            SystemClock.elapsedRealtime(),
            progress.audioTrafficAdvanced ||
                progress.videoTrafficAdvanced
        )
    }
    if (!progress.audioAdvanced &&
        !progress.videoAdvanced &&
        !progress.videoTrafficAdvanced
    ) {
        return
    }
    dc.applyCapability(progress.capability)
    if (progress.videoAdvanced) {
        dc.onSurfaceRecovered()
    }
    dc.applyMediaProgress(
        progress.audioAdvanced,
        progress.videoTrafficAdvanced ||
            progress.videoAdvanced ||
            rtmpPlayer.isLive,
        8
    )
    if (!dc.session.isActive) {
        return
    }
    if (progress.audioAdvanced ||
        progress.videoAdvanced
    ) {
        dc.reattach(
            rtmpPlayer.hasAudioTrack,
            rtmpPlayer.hasVideoTrack
        )
    }
    if (progress.audioAdvanced ||
        progress.videoAdvanced
    ) {
        dc.lastProgressMs =
            SystemClock.elapsedRealtime()
    }
    if (progress.audioAdvanced) {
        dc.onAudioAdvanced()
    }
    if (progress.videoPresentedOnCurrentSurface) {
        dc.onVideoPresented()
    }
}

/**
 * Non-zero received counters in the downlink count as audio or video progress for the current
 * recovery.
 */
suspend fun statsReport(
    dc: DcClient,
    recoveryId: Long,
    snapshot: RtcStatsCollector.RtcStatsSnapshot
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        dc.applyMediaProgress(
            snapshot.downlink.audioReceived > 0L,
            snapshot.downlink.videoReceived > 0L
        )
    }
}

/**
 * Reattaches the given tracks only while the recovery is current.
 */
suspend fun delayedReattach(
    dc: DcClient,
    recoveryId: Long,
    hasAudioTrack: Boolean,
    hasVideoTrack: Boolean
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        dc.reattach(
            hasAudioTrack,
            hasVideoTrack
        )
    }
}

/**
 * Stamps the time the first frame was presented and logs the delay since startPlay.
 */
suspend fun firstFramePresented(
    dc: DcClient,
    latencyScope: DcClient.FrameLatencyState
) {
    dc.markLatency(
        latencyScope,
        "first_frame_presented"
    )
}

// Confirms the route, retrying with the configured delays until it is
// resolved, rejected or the retries run out.
suspend fun routeConfirmLoop(
    generation: Long,
    dc: DcClient,
    recoveryId: Long,
    channelName: String,
    routeTarget: DcClient.RouteTarget
) {
    // The cost reported to telemetry covers every attempt and every delay since the loop began.
    val loopStart = SystemClock.elapsedRealtime()
    var retryIndex = 0
    while (true) {
        val outcome = try {
            // Each request runs on the IO dispatcher and is capped at 3500 ms. A timeout becomes
            // REQUEST_FAILED, so it is retried like any other failure.
            withTimeout(3500L) {
                withContext(Dispatchers.IO) {
                    dc.routeConfirmClient.confirmRoute(
                        channelName,
                        routeTarget.label
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            RequestOutcome.Failed(
                requestId = null,
                reason = FailureReason.REQUEST_FAILED
            )
        }
        // A stale generation returns without touching routeJob, which now belongs to the newer
        // play.
        if (generation != dc.generation) {
            return
        }
        when (outcome) {
            is RequestOutcome.Resolved -> {
                dc.routeJob = null
                dc.onRouteResolved(
                    outcome,
                    generation,
                    recoveryId,
                    SystemClock.elapsedRealtime() - loopStart
                )
                return
            }
            is RequestOutcome.Failed -> {
                // A rejection ends the loop with no retry and fails playback through
                // onRouteRejected.
                if (outcome.reason ==
                    FailureReason.REQUEST_REJECTED
                ) {
                    dc.routeJob = null
                    dc.onRouteRejected(
                        generation,
                        recoveryId,
                        SystemClock.elapsedRealtime() - loopStart
                    )
                    return
                }
                // After two retries retryIndex is 2, so the third failure logs 3 attempts and
                // playback continues without a confirmed route.
                if (retryIndex >= DcClient.routeRetryDelays.size) {
                    dc.routeJob = null
                    dc.telemetry.record(
                        "route_unconfirmed",
                        SystemClock.elapsedRealtime() - loopStart,
                        recoveryId
                    )
                    Logger.warn(
                        "DCLiveVideoPlayer",
                        "route unconfirmed after ${retryIndex + 1} attempts, playback allowed reason=${outcome.reason.name}"
                    )
                    return
                }
            }
        }
        // The waits are 500 ms and then 1000 ms, and the generation is checked again after each
        // one.
        delay(DcClient.routeRetryDelays[retryIndex])
        if (generation != dc.generation) {
            return
        }
        retryIndex++
    }
}

/**
 * A function object that returns SystemClock.elapsedRealtime each time it is invoked.
 */
object ElapsedRealtimeSupplier :
    () -> Long {
    override fun invoke(): Long =
        SystemClock.elapsedRealtime()
}
