/*
 * play stores the URL and tcUrl and clears the stopped flag, then playSource builds a fresh
 * engine, reapplies the stored surface and volume, and starts async preparation. Reconnects go
 * through startReconnect, which stamps a deadline and a reconnect generation before launching on
 * the main-thread scope; restartWithSource stops and releases the old engine on the IO dispatcher
 * before the retry. stop keeps the source, reset clears it, and release must come last because it
 * cancels the scope all coroutines run in.
 */
package com.dc.dcsdk

import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import app.stream.Logger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 直播 RTMP 播放内核：一个 IjkMediaPlayer 加断流重连。每次打开都新建内核实例并递增 playerGeneration，
 * 旧实例的回调按代次丢弃；重连经 reconnectJob 按 reconnectDelay 重新打开同一个源。
 */
class RtmpPlayer(
    private val config: PlayerConfig,
    private val listener: Listener,
) {
    /**
     * Each callback except onStateChanged carries the engine generation it came from.
     */
    interface Listener {
        fun onStateChanged(code: PlayerStateCode, message: String, extras: Map<String, Any?>)
        fun onPrepared(playerGeneration: Long)
        fun onFirstVideoFrame(playerGeneration: Long)
        fun onFirstAudioFrame(playerGeneration: Long)
        fun onError(playerGeneration: Long, what: Int, extra: Int)
    }

    /** 由凭据提供者给出的一次播放源；释放后不再有效。 */
    class ProfileLease(val source: MediaSource?) {
        /**
         * True only when a source was given; releaseProfileLease turns it false and nothing turns
         * it back.
         */
        var isValid: Boolean = source != null
            private set

        fun releaseProfileLease() {
            isValid = false
        }
    }

    /** 一次重连计划：等待 delayMillis 后重新打开。 */
    data class ReconnectPlan(val delayMillis: Long)

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Dispatchers.Main runs
     * launched blocks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var engine: IjkMediaPlayer? = null
        private set
    private var surface: Surface? = null
    private var muted = false
    private var volume = 1f

    var sourceUrl: String = ""
        private set
    var rtmpTcUrl: String? = null
        private set
    var reconnectDelay: Long = config.retryDelayMs
    var isReconnecting = false
    var profileLeaseProvider: (() -> ProfileLease?)? = null
    var currentProfileLease = ProfileLease(null)
    /**
     * Incremented by each startReconnect and passed to reconnectApplier, so each plan carries a
     * number newer than all earlier ones.
     */
    val currentReconnectGeneration = AtomicLong()
    var reconnectJob: Job? = null
    var reconnectDeadlineTimestamp = 0L
    var networkOnline = true
    var networkAvailable = true
    var networkLostAt = 0L
    var isStarted = false
        private set
    var stopped = true
        private set
    var stateExtras: Map<String, Any?> = emptyMap()
        private set
    var playerGeneration = 0L
        private set
    var hasAudioTrack = false
        private set
    var hasVideoTrack = false
        private set

    /**
     * An empty URL means no source; reset empties it, which makes startReconnect and
     * isReconnectDue refuse.
     */
    val hasSource: Boolean get() = sourceUrl.isNotEmpty()
    val hasPlayer: Boolean get() = engine != null
    /** RTMP 源都是直播。 */
    val isLive: Boolean get() = true
    val isPlaying: Boolean get() = engine?.isPlaying == true
    /** 已读取的字节数：卡顿检测的进度序号。 */
    val trafficBytes: Long get() = engine?.trafficStatisticByteCount ?: 0L
    /**
     * Takes the larger buffered duration; for example 800 ms video and 1200 ms audio gives 1200,
     * and no engine gives 0.
     */
    val cachedMs: Long get() = engine?.let { maxOf(it.videoCachedDuration, it.audioCachedDuration) } ?: 0L

    fun play(source: MediaSource.Url) {
        // Must be cleared before playSource, which returns at once while stopped.
        stopped = false
        isStarted = true
        sourceUrl = source.url
        rtmpTcUrl = source.rtmpTcUrl
        cancelReconnect()
        playSource(source, 0L)
    }

    /** 新建内核实例并打开 [source]；旧实例先停止并释放。 */
    fun playSource(source: MediaSource, delayMillis: Long) {
        // A restart or reconnect arriving after stop opens nothing.
        if (stopped) return
        releaseEngine()
        // Captured by the listeners below; after two opens playerGeneration is 2, so an error from
        // generation 1 fails the comparison and is dropped.
        val generation = ++playerGeneration
        hasAudioTrack = false
        hasVideoTrack = false
        val player = IjkMediaPlayer()
        config.applyOptions(player, config.resolveDecodeStrategy())
        player.setOnPreparedListener { if (generation == playerGeneration) listener.onPrepared(generation) }
        player.setOnInfoListener { _, what, _ ->
            if (generation == playerGeneration) {
                when (what) {
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                        hasVideoTrack = true
                        listener.onFirstVideoFrame(generation)
                    }
                    IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> {
                        hasAudioTrack = true
                        listener.onFirstAudioFrame(generation)
                    }
                }
            }
            true
        }
        player.setOnErrorListener { _, what, extra ->
            if (generation == playerGeneration) listener.onError(generation, what, extra)
            // Returning true marks the error as handled.
            true
        }
        // Settings made before this engine existed are reapplied to it.
        surface?.let { player.setSurface(it) }
        player.setVolume(if (muted) 0f else volume, if (muted) 0f else volume)
        (source as? MediaSource.Url)?.rtmpTcUrl?.let { player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtmp_tcurl", it) }
        // Stored before setDataSource, so an engine whose open fails is still freed by the next
        // open or by release.
        engine = player
        // A positive delay labels the open "reconnect"; play passes 0, so it reports "open".
        updateState(PlayerStateCode.SCPlayerStateConnecting, if (delayMillis > 0L) "reconnect" else "open")
        try {
            player.setDataSource((source as? MediaSource.Url)?.url ?: sourceUrl)
            player.prepareAsync()
        } catch (e: Exception) {
            Logger.errorWithThrowable("RtmpPlayer", "open failed", e)
            // Open failures reach the listener as what -1, extra 0 under the current generation.
            listener.onError(generation, -1, 0)
        }
    }

    /** 释放旧内核后重新打开 [source]。 */
    fun restartWithSource(source: MediaSource, delayMillis: Long) {
        val old = engine
        engine = null
        // engine is cleared at once; the old instance is stopped then released on the IO
        // dispatcher, and delayedRetry gets that Deferred with the delay and source.
        val pending = scope.async(Dispatchers.IO) { old?.let { PlayerStopper(it).invoke(); PlayerReleaser(it).invoke() } }
        scope.launch { delayedRetry(pending, delayMillis, source) }
    }

    fun playWithLease(lease: ProfileLease, delayMillis: Long) {
        currentProfileLease.releaseProfileLease()
        currentProfileLease = lease
        // A lease without a source is still stored, but the return leaves playWithLease without a
        // restart.
        restartWithSource(lease.source ?: return, delayMillis)
    }

    /**
     * For example a delay of -1 gives false even when playing.
     */
    fun isReconnectDue(delayMillis: Long): Boolean = !stopped && hasSource && delayMillis >= 0L

    /** 立即（或按 reconnectDelay）排一次重连；更早的重连计划作废。 */
    fun startReconnect(delayMillis: Long = 0L) {
        if (stopped || !hasSource) return
        reconnectJob?.cancel()
        isReconnecting = true
        // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline; a 2000 ms
        // delay at 10000 gives 12000.
        reconnectDeadlineTimestamp = SystemClock.elapsedRealtime() + delayMillis
        val generation = currentReconnectGeneration.incrementAndGet()
        reconnectJob = scope.launch { reconnectApplier(generation, ReconnectPlan(delayMillis)) }
    }

    fun applyReconnectPlan(plan: ReconnectPlan) {
        reconnectJob = scope.launch { reconnectJob(plan.delayMillis, this@RtmpPlayer) }
    }

    /**
     * For example a deadline of 12000 at 11500 gives 500; past the deadline, or after
     * cancelReconnect zeroes it, the result is 0.
     */
    fun remainingReconnectDelay(): Long =
        (reconnectDeadlineTimestamp - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    fun cancelReconnect() {
        isReconnecting = false
        reconnectDeadlineTimestamp = 0L
    }

    fun stopReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        cancelReconnect()
    }

    fun updateState(code: PlayerStateCode, message: String) = updateStateWithExtras(code, message, emptyMap())

    fun updateStateWithExtras(code: PlayerStateCode, message: String, extras: Map<String, Any?>) {
        // Stored before notifying, so a listener reading stateExtras sees the new map.
        stateExtras = extras
        listener.onStateChanged(code, message, extras)
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
        engine?.setSurface(surface)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        // Muting sends volume 0 to the engine but keeps the stored volume, so unmuting restores
        // it.
        setVolume(volume)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        val v = if (muted) 0f else volume
        engine?.setVolume(v, v)
    }

    fun pause() {
        engine?.pause()
        updateState(PlayerStateCode.SCPlayerStatePaused, "pause")
    }

    fun resume() {
        // Without an engine nothing starts and no state is reported, unlike pause.
        val player = engine ?: return
        player.start()
        updateState(PlayerStateCode.SCPlayerStatePlaying, "resume")
    }

    fun setSpeed(speed: Float) {
        engine?.setSpeed(speed)
    }

    /** 停止内核与重连；源保留，可再次 play。 */
    fun stop() {
        // Set first so playSource refuses; the engine is stopped but kept until releaseEngine or
        // the next open frees it.
        stopped = true
        isStarted = false
        stopReconnect()
        engine?.let { PlayerStopper(it).invoke() }
        updateState(PlayerStateCode.SCPlayerStateStoppedOrEnded, "stop")
    }

    fun reset() {
        engine?.reset()
        // Clearing the URL makes hasSource false; the engine itself is kept.
        sourceUrl = ""
        rtmpTcUrl = null
    }

    fun release() {
        stop()
        releaseEngine()
        currentProfileLease.releaseProfileLease()
        // Cancelled last, after the engine and lease are freed; no coroutine launched on this
        // scope runs after this.
        scope.cancel()
    }

    private fun releaseEngine() {
        val old = engine ?: return
        // Cleared before releasing, so hasPlayer already reads false.
        engine = null
        PlayerReleaser(old).invoke()
    }

    companion object {
        /** 节目元数据里的数值字段，缺失或不是数字时为 null。 */
        fun getProgramValue(bundle: Bundle, key: String): Long? = bundle.getString(key)?.toLongOrNull()
    }
}
