/*
 * Plays an on-demand video source with ijkplayer. prepare() bumps a generation counter, resolves
 * the URL on Dispatchers.IO and hands the result to the inner Engine, which builds a fresh
 * IjkMediaPlayer on each prepare and checks every player callback against the generation it was
 * created under. State changes go into the PlaybackStateHolder and are then fanned out to the
 * tracker, the stats accumulator and the listener by notifyPlaybackState. Renderer keeps the
 * latest Surface and pushes it into whichever player exists, so surface and player may arrive in
 * either order. switchSource runs a request/target pair held in currentSwitch that a timeout, a
 * resolve failure or the next prepared player settles.
 */
package com.dc.dcsdk

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.render.RenderViewType
import app.qoe.VodTracker
import app.rtc.stats.RtmpStatsCollector
import app.stream.AspectMode
import app.stream.DCLiveError
import app.stream.DCPlaybackConfig
import app.stream.DCVideoDecoderInfo
import app.stream.PlaybackRateValidator
import app.stream.PlaybackState
import app.stream.PlayerEventListener
import app.stream.StatsAccumulator
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.widget.AspectRatioTextureView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.stream.Logger
import app.stream.DCPlayerError
import app.stream.VodDecodeCapability
import stream.VodError
import stream.VodSession
import stream.vodError
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException

/**
 * 点播播放器：解析源后交给 ijkplayer，状态经 [PlaybackStateHolder] 发布，事件经 [PlayerEventListener] 上报；
 * 同一实例内可换源续播。
 */
class VodPlayer private constructor(context: Context, private var url: String, private val playbackConfig: DCPlaybackConfig) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others; Dispatchers.Main runs
     * every posted block one at a time on the main thread, and only the resolve calls hop to
     * Dispatchers.IO.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * elapsedRealtime is monotonic, so resolve and switch durations measured with it are not
     * affected by wall-clock changes.
     */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
    private val stateHolder = PlaybackStateHolder(playbackConfig.loopEnabled, clock)
    private val analyticsConfig = AnalyticsConfig()
    private val renderer = Renderer()
    private val playerState = PlayerState()
    private val backgroundState = BackgroundState()
    private val resolveTiming = ResolveTiming()
    /**
     * Each instance takes the next value of the shared counter, so ids start at 1 and grow across
     * instances; the id only appears in error log lines.
     */
    private val sessionInfo = SessionInfo(sessionIds.incrementAndGet())
    /**
     * Fixed at construction, so after switchSource changes url, resolution keys are still derived
     * from the original source.
     */
    private val sourceKey = playbackConfig.cacheKey ?: url
    private val sourceOptions = VodSourceResolver.SourceOptions(playbackConfig.connectTimeoutMs, playbackConfig.readTimeoutMs)
    private var listener: PlayerEventListener? = null
    /**
     * Set to null only by release(); most calls that reach the player through it do nothing once
     * it is null.
     */
    private var engine: Engine? = Engine()
    /**
     * Null until the first prepare(); every transition and fail call passes it back to the state
     * holder.
     */
    private var sessionToken: PlaybackStateHolder.SessionToken? = null
    private var currentSession: VodSession? = null
    /**
     * Holds at most one switch; because isCurrentSwitch compares by identity, a newer switchSource
     * call makes the older pair's timeout, resolve result and completion be ignored.
     */
    private var currentSwitch: Pair<PlaybackSession, SessionState>? = null
    /**
     * Pre-incremented per switch, so the first switch is #1 in log lines and in the switch cache
     * key.
     */
    private var switchSequence = 0L
    private var isReleased = false
    /**
     * Playback intent rather than actual state: Engine.prepare passes it as startOnPrepared and
     * onPrepared uses it to choose Playing or Paused.
     */
    private var playRequested = false
    private var autoPlay = false
    private var looping = playbackConfig.loopEnabled
    private var muted = false
    /**
     * Volume, speed and looping are stored here so Engine.prepare can reapply them to every new
     * player after re-prepares and switches.
     */
    private var volume = 1f
    private var speed = 1f
    private var aspectMode = AspectMode.ASPECT_FIT
    private var protocol: String? = null
    private var localFile: File? = null
    /**
     * surfaceBinder and displayConfig are the same Renderer object under other names.
     */
    private val surfaceBinder = renderer
    private val displayConfig = renderer
    /**
     * Two separate reporters, one for resolve failure summaries and one for session errors; both
     * only write warning logs.
     */
    private val eventReporter = EventReporter()
    private val errorReporter = EventReporter()
    private val tracker = VodTracker(context)
    private var trackerToken: Long? = null
    private val stats = RtmpStatsCollector(mainScope, 1_000L)
    /**
     * Seeded with the constructor URL; prepare() resets it with the current url.
     */
    private val statsAccumulator = StatsAccumulator(url)

    // ── Bound references handed to collaborators ──
    private val decodeCapabilityOf = VodDecodeCapability.Companion::of
    private val explicitlyOffline = analyticsConfig::explicitlyOffline
    private val prepareDecoder = renderer::prepareDecoder

    // ── Listener notifications ──
    private fun notifyError(positionMs: Long, error: DCPlayerError) {
        // The listener is read when the posted block runs, so a listener replaced in between
        // receives the event.
        mainScope.launch {
            listener?.onError(positionMs, error)
        }
    }

    private fun notifyStateChanged(state: Int) {
        mainScope.launch {
            listener?.onStateChanged(state)
        }
    }

    private fun notifyLoadingChanged(token: Long, loading: Boolean) {
        mainScope.launch {
            // Drops the event if the player was released or prepare() ran again after the token
            // was captured, so a late callback from a replaced player cannot flip the loading
            // indicator.
            if (isCurrentSession(token)) {
                listener?.onLoadingChanged(loading)
            }
        }
    }

    private fun notifySourceError(session: VodSession, token: Long, error: VodError) {
        mainScope.launch {
            // All three checks must hold; for example an error for generation 2 that arrives after
            // prepare() moved to generation 3 is dropped.
            if (!isReleased && currentSession === session && isCurrentSession(token)) {
                // Source errors reach the listener through onMetadata, as a DCLiveError built from
                // the VodError's name, message, detail and code.
                listener?.onMetadata(DCLiveError(error.name, error.message, error.detail, error.code))
            }
        }
    }

    private fun notifyVideoSizeChanged(geometry: VideoGeometry) {
        mainScope.launch {
            listener?.onVideoSizeChanged(geometry.videoWidth, geometry.videoHeight, geometry.rotation, geometry.displayWidth, geometry.displayHeight)
        }
    }

    private fun notifyReleased() {
        mainScope.launch {
            listener?.onReleased()
        }
    }

    // ── App lifecycle ──
    private fun onAppForeground() {
        mainScope.launch {
            // Acts only when playback was requested and the background flag is set; the flag is
            // cleared before the surface is pushed again.
            if (!playRequested) return@launch
            if (!backgroundState.inBackground) return@launch
            backgroundState.inBackground = false
            // Pushes the stored Surface into the current player again.
            surfaceBinder.reattach()
            if (backgroundState.resumeOnForeground) {
                resumePlayback()
            } else if (backgroundState.awaitingPrepare) {
                // Instead of preparing now, records that a prepare is due when playback resumes.
                backgroundState.prepareOnResume = true
            }
        }
    }

    private fun onAppBackground() {
        mainScope.launch {
            // Only records the flag; playback itself is not paused here.
            backgroundState.inBackground = true
        }
    }

    // ── Source resolution ──
    private fun resolveSource(url: String, token: Long) {
        mainScope.launch {
            var resolvedFile: File? = null
            var result: ResolveResult? = null
            try {
                // Parsing and protocol detection stay on the main thread; localFile is cleared so
                // an older download is not reported as current while this resolve is running.
                val source = VodSourceResolver.parse(url)
                val live = VodSourceResolver.isLive(source)
                protocol = VodSourceResolver.protocolOf(source)
                localFile = null
                // Assigning resolvedFile and result inside the IO block lets the catch blocks
                // delete the download and stop the proxy even if cancellation lands after resolve
                // returned but before withContext resumed here.
                val resolved = withContext(Dispatchers.IO) {
                    val r = VodSourceResolver.resolve(appContext, url, sourceKey, sourceOptions)
                    resolvedFile = (r as? ResolveResult.Resolved)?.downloadedFile
                    result = r
                    r
                }
                result = resolved
                // A stale result is discarded; for example if prepare() ran at generation 4 and
                // again at 5 while resolving, the generation-4 result fails this check and its
                // file and proxy are released below.
                if (!isReleased && token == playerState.generation) {
                    localFile = resolvedFile
                    val engine = engine
                    if (engine != null) {
                        // The old player's position becomes the new player's start position; on a
                        // first prepare there is no player, so it is 0 and no start seek is set.
                        configureEngine(engine, currentPositionMs())
                        engine.prepare(resolved, live)
                    }
                    return@launch
                }
                // The playback moved on while resolving: drop what was fetched.
                resolvedFile?.let { runCatching { it.delete() } }
                (resolved as? ResolveResult.Resolved)?.proxy?.server?.stop()
            } catch (e: CancellationException) {
                // Cancellation, for example from release() cancelling mainScope, only cleans up;
                // nothing is reported.
                resolvedFile?.let { runCatching { it.delete() } }
                (result as? ResolveResult.Resolved)?.proxy?.server?.stop()
            } catch (e: Exception) {
                // Cleanup runs for every failure, whether or not the resolve is still current.
                resolvedFile?.let { runCatching { it.delete() } }
                (result as? ResolveResult.Resolved)?.proxy?.server?.stop()
                if (!isReleased && token == playerState.generation) {
                    Logger.errorWithThrowable("DCVodPlayer", "Source resolve failed: ${e.message}", e)
                    // Elapsed time is read before the start is zeroed; attempts counts every
                    // non-zero setStartMs call, so a second prepare() failing 300 ms after its
                    // start logs attempts=2 and elapsedMs=300.
                    val resolveMs = resolveTiming.elapsedMs()
                    resolveTiming.setStartMs(0L)
                    eventReporter.reportFailure("SOURCE_RESOLVE_FAILED", e.message, resolveTiming.attempts(), resolveMs)
                    resolveTiming.setEndMs(0L)
                    // A fixed message is used when the exception carries none.
                    val error = vodError(
                        "SOURCE_RESOLVE_FAILED",
                        e.message ?: "\u65e0\u6cd5\u89e3\u6790\u64ad\u653e\u5730\u5740"
                    )
                    errorReporter.report(sessionInfo.id, DCPlayerError(error.code, error.message, error.detail))
                    // Moves the state holder to failure, posts the source error and fans out the
                    // new state.
                    onSourceResolveFailed(error)
                }
            }
        }
    }

    // ── Source switching ──
    private fun scheduleSwitchTimeout(request: PlaybackSession, target: SessionState, timeoutMs: Long, rollback: Boolean) {
        mainScope.launch {
            // Runs concurrently with prepareSwitch and is cancelled with mainScope by release().
            delay(timeoutMs)
            // Fires only if the same pair is still current; a finished, failed or replaced switch
            // has already cleared or replaced currentSwitch.
            if (isCurrentSwitch(request, target)) {
                // rollback only changes the message text; the error code is 3003 either way.
                val message = if (rollback) {
                    "\u56de\u6eda\u8d85\u8fc7 ${timeoutMs}ms \u672a\u8d77\u64ad"
                } else {
                    "\u5207\u6e90\u8d85\u8fc7 ${timeoutMs}ms"
                }
                failSwitch(request, target, DCPlayerError(3003, message))
            }
        }
    }

    private fun completeSwitch(request: PlaybackSession, target: SessionState) {
        mainScope.launch {
            // Posted, so the check runs after onPrepared returns; if the timeout fired first it
            // has already cleared currentSwitch and this does nothing.
            if (isCurrentSwitch(request, target)) {
                finishSwitch(request, target)
            }
        }
    }

    private fun restartIfActive() {
        mainScope.launch {
            if (!isReleased) {
                restartPlayback()
            }
        }
    }

    private fun prepareSwitch(request: PlaybackSession, target: SessionState, startedAtMs: Long) {
        mainScope.launch {
            val source = VodSourceResolver.parse(target.url)
            // A previously downloaded copy is reused when the target allows it.
            val cachedFile = request.localFile?.takeIf { target.preferLocalFile && it.exists() }
            var pending: ResolveResult? = null
            val result: ResolveResult
            try {
                result = if (cachedFile != null) {
                    // A cached file has no downloadedFile or proxy attached, so it is never
                    // deleted or stopped as a switch result.
                    ResolveResult.Resolved(cachedFile.absolutePath)
                } else {
                    withContext(Dispatchers.IO) {
                        VodSourceResolver.resolve(
                            appContext,
                            target.url,
                            sourceKey + "-switch-" + request.sequence + "-" + target.qualityKey,
                            sourceOptions
                        ).also { pending = it }
                    }
                }
            } catch (e: CancellationException) {
                // Releases whatever resolve already returned, then rethrows so the coroutine still
                // ends as cancelled.
                pending?.let { releaseResult(it) }
                throw e
            } catch (e: Exception) {
                // Resolve threw, so there is nothing to release; a failure is only reported while
                // this pair is still current.
                if (isCurrentSwitch(request, target)) {
                    failSwitch(
                        request,
                        target,
                        DCPlayerError(3002, "\u65e0\u6cd5\u89e3\u6790\u64ad\u653e\u5730\u5740: ${e.message}")
                    )
                }
                return@launch
            }
            val engine = engine
            // A null engine means release() ran while resolving.
            if (isCurrentSwitch(request, target) && engine != null) {
                target.protocol = VodSourceResolver.protocolOf(source)
                if (cachedFile == null) {
                    // Only a freshly resolved download is recorded, so finishSwitch can adopt it
                    // as localFile.
                    target.downloadedFile = (result as? ResolveResult.Resolved)?.downloadedFile
                }
                displayConfig.apply(target.displayMode)
                val positionMs = target.startPositionMs
                target.startPositionMs = positionMs
                // Cleared again by failSwitch or finishSwitch.
                playerState.switching = true
                Logger.info(
                    "DCVodPlayer",
                    "VOD switch#${request.sequence} prepare after release/resolve ${clock() - startedAtMs}ms (total ${totalSwitchMs(request)}ms)"
                )
                // switching = true is captured by Engine.prepare as switchingNow, so only a player
                // prepared for a switch can complete one in onPrepared.
                configureEngine(engine, positionMs, true)
                // Engine.prepare releases the current player first, so the old source keeps
                // playing until the new one is resolved.
                engine.prepare(result, VodSourceResolver.isLive(source))
                return@launch
            }
            // The switch is stale or the player released: free the download and proxy, but never a
            // reused cached file.
            if (cachedFile == null) {
                releaseResult(result)
            }
        }
    }

    // ── Public API ──
    fun setListener(listener: PlayerEventListener?) {
        this.listener = listener
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        // Enabling autoplay also sets the play intent, so the next prepared player starts at once;
        // disabling it clears the intent.
        playRequested = autoPlay
    }

    /**
     * Adds a TextureView filling parent; its surface callbacks feed Renderer.attach.
     */
    fun createRenderView(parent: ViewGroup, type: RenderViewType): View = renderer.createView(parent)

    /**
     * A host surface replaces any current one and is pushed to the current player.
     */
    fun attachSurface(surface: Surface, width: Int, height: Int) = renderer.attach(surface)

    fun detachRender() = renderer.detach()

    /**
     * Unbinds the surface from the player but, unlike detachRender, keeps the created view in
     * place.
     */
    fun clearSurface() = renderer.attach(null)

    fun detachRenderTarget() = renderer.detach()

    /** 解析源后准备内核；准备完成时按 autoPlay 起播。 */
    fun prepare() {
        // Order matters: the generation is bumped before resolving, which invalidates callbacks
        // and resolve results from every earlier prepare; each call also starts a new tracker play
        // and counts a new resolve attempt.
        if (isReleased) return
        stateHolder.publish()
        sessionToken = stateHolder.acquire(this)
        currentSession = VodSession(++playerState.generation, url)
        resolveTiming.setStartMs(clock())
        tracker.onPrepareStarted(url)
        // The lambdas read the engine lazily, so the tracker always sees the live player's
        // duration and position.
        trackerToken = tracker.startPlay(url, { getDuration() }, { currentPositionMs() }, null)
        statsAccumulator.reset(url, clock())
        resolveSource(url, playerState.generation)
    }

    fun play() {
        playRequested = true
        // Before a player exists this only records the intent; Engine.prepare then starts on
        // prepared and onPrepared publishes Playing.
        engine?.player?.start() ?: return
        stateHolder.transition(sessionToken, PlaybackState.Playing)
        notifyPlaybackState()
    }

    fun pause() {
        playRequested = false
        // Before a player exists this only clears the intent, so the next prepared player stays
        // paused.
        engine?.player?.pause() ?: return
        stateHolder.transition(sessionToken, PlaybackState.Paused)
        notifyPlaybackState()
    }

    fun stop() {
        playRequested = false
        tracker.onEndUserStop(trackerToken)
        // Releases the IjkMediaPlayer but keeps the Engine, so a later prepare() can build a new
        // player.
        engine?.release()
        stateHolder.stop()
        notifyPlaybackState()
    }

    /** 已准备时跳转；完成后以 onError(position, null) 告知。 */
    fun seekTo(positionMs: Long): Boolean {
        // Only after the snapshot reports prepared; negative positions clamp to 0, and true means
        // the seek was issued, not that it finished.
        val player = engine?.player?.takeIf { stateHolder.currentSnapshot.prepared } ?: return false
        player.seekTo(positionMs.coerceAtLeast(0L))
        return true
    }

    fun setVolume(volume: Float) {
        // Stored even without a player; applyVolume lets mute win by sending 0, and unmuting
        // restores this value.
        this.volume = volume
        engine?.applyVolume()
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        engine?.applyVolume()
    }

    /** 倍速须在 0.5..3.0 内，否则返回错误并保持原速。 */
    fun setSpeed(speed: Float): DCPlayerError? {
        // A rejected speed leaves every stored value untouched; an accepted one is also reapplied
        // by Engine.prepare to later players.
        if (!PlaybackRateValidator.isValidPlaybackRate(speed)) return DCPlayerError(3004, "unsupported speed $speed")
        this.speed = speed
        engine?.player?.setSpeed(speed)
        stateHolder.setRate(speed)
        return null
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        engine?.player?.setLooping(looping)
        stateHolder.setLoopEnabled(looping)
    }

    fun getCurrentPosition(): Long = currentPositionMs()

    fun getDuration(): Long = engine?.player?.duration ?: 0L

    fun getBufferedPercent(): Int {
        val duration = getDuration()
        val buffered = stateHolder.currentSnapshot.bufferedAheadMs ?: 0L
        // Integer percent of (position + buffered-ahead) over duration; position 30 000, buffered
        // 15 000 and duration 120 000 give 37. Zero duration returns 0 and so avoids division by
        // zero.
        return if (duration > 0L) ((currentPositionMs() + buffered) * 100L / duration).toInt().coerceIn(0, 100) else 0
    }

    fun isPlaying(): Boolean = engine?.player?.isPlaying == true

    fun getVideoGeometry(): VideoGeometry? = stateHolder.currentSnapshot.videoGeometry

    fun getAspectMode(): AspectMode = aspectMode

    fun setAspectMode(mode: AspectMode) {
        aspectMode = mode
        // Only the TextureView created by createRenderView is rescaled; host surfaces are not.
        renderer.apply(mode)
    }

    /** 在同一实例内换源并从 [positionMs] 续播；结果经 [callback] 回到主线程，null 为成功。 */
    fun switchSource(url: String, positionMs: Long, callback: (DCPlayerError?) -> Unit) {
        // Reported synchronously on the caller's thread, not posted to the main scope.
        if (isReleased) return callback(DCPlayerError(3001, "player released"))
        // Captures the current localFile and start time so cache reuse and the total switch time
        // refer to this moment.
        val request = PlaybackSession(++switchSequence, localFile, clock(), callback)
        // The URL also serves as qualityKey; the current aspect mode becomes the target's display
        // mode.
        val target = SessionState(url, url, false, aspectMode)
        target.startPositionMs = positionMs
        currentSwitch = request to target
        // Updated at once, so a later prepare() resolves the new URL even if the switch fails.
        this.url = url
        // Timeout and preparation race; whichever settles first clears currentSwitch and the other
        // finds the pair no longer current.
        scheduleSwitchTimeout(request, target, SWITCH_TIMEOUT_MS, false)
        prepareSwitch(request, target, clock())
    }

    fun release() {
        if (isReleased) return
        // Set first so posted blocks that check isReleased drop their work.
        isReleased = true
        engine?.release()
        engine = null
        renderer.detach()
        // Geometry is cleared too, unlike in stop().
        stateHolder.stop(clearGeometry = true)
        notifyReleased()
        // The cancel is posted after notifyReleased, so the onReleased block queued on the main
        // thread before it runs first.
        mainScope.launch { mainScope.cancel() }
    }

    // ── Members the helpers above rest on ──
    private fun isCurrentSession(token: Long): Boolean = !isReleased && token == playerState.generation

    /**
     * 0 when no player exists, which the resolve path uses as "no start position".
     */
    private fun currentPositionMs(): Long = engine?.player?.currentPosition ?: 0L

    private fun resumePlayback() = play()

    private fun restartPlayback() {
        // Does nothing without an engine; prepare() then bumps the generation and resolves again.
        configureEngine(engine ?: return, currentPositionMs())
        prepare()
    }

    private fun configureEngine(engine: Engine, positionMs: Long, switching: Boolean = false) {
        // Read by the next Engine.prepare call, not by the running player.
        engine.startPositionMs = positionMs
        engine.switching = switching
    }

    private fun onSourceResolveFailed(error: VodError) {
        // Shared by resolve failures and player errors.
        stateHolder.fail(sessionToken, DCPlayerError(error.code, error.message, error.detail))
        currentSession?.let { notifySourceError(it, playerState.generation, error) }
        notifyPlaybackState()
    }

    private fun isCurrentSwitch(request: PlaybackSession, target: SessionState): Boolean =
        !isReleased && currentSwitch?.let { it.first === request && it.second === target } == true

    private fun failSwitch(request: PlaybackSession, target: SessionState, error: DCPlayerError) {
        // currentSwitch is cleared before the callback runs, so the callback may start a new
        // switch.
        currentSwitch = null
        playerState.switching = false
        Logger.warn(TAG, "VOD switch#${request.sequence} failed: ${error.message}")
        request.callback(error)
    }

    private fun finishSwitch(request: PlaybackSession, target: SessionState) {
        currentSwitch = null
        playerState.switching = false
        // Keeps the switch-time file when this switch downloaded nothing.
        localFile = target.downloadedFile ?: request.localFile
        protocol = target.protocol
        request.callback(null)
    }

    /**
     * Deletion failures are ignored and the proxy server, if any, is stopped.
     */
    private fun releaseResult(result: ResolveResult) {
        (result as? ResolveResult.Resolved)?.let { resolved ->
            resolved.downloadedFile?.let { runCatching { it.delete() } }
            resolved.proxy?.server?.stop()
        }
    }

    private fun totalSwitchMs(request: PlaybackSession): Long = clock() - request.startedAtMs

    private fun notifyPlaybackState() {
        // Reads the snapshot after the holder has changed, so callers update the state holder
        // first and then call this.
        val state = stateHolder.currentSnapshot.state
        tracker.onPlayerState(state, null, trackerToken)
        statsAccumulator.updatePlayState(state, clock())
        mainScope.launch { listener?.onSubtitle(state) }
    }

    // ── Engine: one IjkMediaPlayer per prepare ──
    private inner class Engine {
        /**
         * Null between a release and the next prepare.
         */
        var player: IjkMediaPlayer? = null
        var startPositionMs = 0L
        var switching = false

        fun prepare(result: ResolveResult, live: Boolean) {
            // Results that are not Resolved are ignored and the current player is kept.
            val path = (result as? ResolveResult.Resolved)?.path ?: return
            release()
            // Captured at prepare time; switches do not bump the generation, so callbacks from a
            // switch player still pass isCurrentSession.
            val generation = playerState.generation
            val switchingNow = switching
            val config = PlayerConfig.createSoftwareOnly()
                .copy(startOnPrepared = playRequested, videoDecodeStrategy = playbackConfig.videoDecodeStrategy)
                .withTimeouts(playbackConfig)
            val ijk = IjkMediaPlayer()
            config.applyOptions(ijk, config.resolveDecodeStrategy())
            // The start seek is set only for a positive position.
            if (startPositionMs > 0L) ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", startPositionMs)
            ijk.setOnPreparedListener { if (isCurrentSession(generation)) onPrepared(switchingNow) }
            ijk.setOnInfoListener { _, what, _ ->
                if (isCurrentSession(generation) && what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    tracker.onFirstVideoFrame(trackerToken)
                    mainScope.launch { listener?.onBuffering() }
                }
                // True marks every info event as handled.
                true
            }
            ijk.setOnErrorListener { _, what, extra ->
                if (isCurrentSession(generation)) {
                    // Errors end the loading indicator and take the same failure path as a resolve
                    // error.
                    notifyLoadingChanged(generation, false)
                    onSourceResolveFailed(vodError("PLAYER_ERROR", "player error what=$what extra=$extra"))
                }
                true
            }
            ijk.setOnSeekCompleteListener {
                // A null error tells the listener the seek is done.
                if (isCurrentSession(generation)) currentPositionMs().let { position -> mainScope.launch { listener?.onError(position, null) } }
            }
            player = ijk
            // ijkplayer reports no decoder outcome here, so only the requested strategy is known.
            val decoder = DCVideoDecoderInfo(config.resolveDecodeStrategy(), null, null, null, null)
            // The player lambda reads the field at each call, so after release the collector sees
            // null.
            stats.start({ player }, null, { tracker.onStats(statsAccumulator.snapshot(it, decoder, clock()), trackerToken, it.qoe) }, { null })
            // Binds the stored surface to the new player before the data source is set.
            renderer.prepareDecoder()
            ijk.setLooping(looping)
            ijk.setSpeed(speed)
            applyVolume()
            ijk.setDataSource(path)
            notifyLoadingChanged(generation, true)
            // Preparation is asynchronous; the outcome arrives through the prepared or error
            // listener registered above.
            ijk.prepareAsync()
        }

        fun applyVolume() {
            // Muted always sends 0 to both channels; otherwise the stored volume is used for both.
            val v = if (muted) 0f else volume
            player?.setVolume(v, v)
        }

        fun release() {
            // Stats stop even when there is no player.
            stats.stop()
            val old = player ?: return
            // The field is cleared before the old player is stopped and released, so calls made
            // meanwhile see no player.
            player = null
            PlayerStopper(old).invoke()
            PlayerReleaser(old).invoke()
        }

        private fun onPrepared(switchingNow: Boolean) {
            notifyLoadingChanged(playerState.generation, false)
            // The state follows the intent recorded by play() and pause(), not the player's own
            // status.
            stateHolder.transition(sessionToken, if (playRequested) PlaybackState.Playing else PlaybackState.Paused)
            resolveTiming.setEndMs(clock())
            val duration = getDuration()
            tracker.onPrepared(null, duration, trackerToken)
            mainScope.launch { listener?.onBufferingStarted(duration) }
            notifyPlaybackState()
            // Only a player prepared in switch mode completes the pending switch; completeSwitch
            // posts and re-checks the pair.
            currentSwitch?.takeIf { switchingNow }?.let { (request, target) -> completeSwitch(request, target) }
        }
    }

    /** 渲染目标：自建 TextureView 或宿主给的 Surface。 */
    private inner class Renderer {
        /**
         * Kept so a player created later receives it through prepareDecoder.
         */
        private var surface: Surface? = null
        private var view: AspectRatioTextureView? = null

        fun createView(parent: ViewGroup): View {
            val textureView = AspectRatioTextureView(parent.context)
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Each created view tracks the Surface it built itself.
                private var owned: Surface? = null
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    val previous = owned
                    // The new surface is attached before the previous one is released, so the
                    // player is never left on a released surface.
                    owned = Surface(texture).also { attach(it) }
                    previous?.release()
                }
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    // The player is unbound before the surface is released; returning true tells
                    // TextureView to release the SurfaceTexture itself.
                    attach(null)
                    owned?.release()
                    owned = null
                    return true
                }
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
            parent.addView(textureView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view = textureView
            // Applies the current aspect mode to the new view right away.
            apply(aspectMode)
            return textureView
        }

        fun attach(surface: Surface?) {
            this.surface = surface
            prepareDecoder()
        }

        fun prepareDecoder() {
            // A no-op when there is no player; Engine.prepare calls it again for each new player.
            engine?.player?.setSurface(surface)
        }

        fun reattach() = prepareDecoder()

        fun detach() {
            attach(null)
            // Removes the created view from its parent, if it has one.
            view?.let { (it.parent as? ViewGroup)?.removeView(it) }
            view = null
        }

        fun apply(mode: AspectMode) {
            view?.setScalePolicy(
                when (mode) {
                    // NONE clears the scale policy instead of choosing a mode.
                    AspectMode.NONE -> null
                    AspectMode.ASPECT_FIT -> ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FIT)
                    AspectMode.ASPECT_FILL -> ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FILL)
                },
            )
        }
    }

    /** 播放代次与切源标记。 */
    private class PlayerState {
        /**
         * Incremented only by prepare(); used as the token for every staleness check.
         */
        var generation = 0L
        var switching = false
    }

    /** 切后台时记下的播放意图。 */
    private class BackgroundState {
        var inBackground = false
        var resumeOnForeground = false
        var awaitingPrepare = false
        var prepareOnResume = false
    }

    private class AnalyticsConfig {
        var explicitlyOffline = false
    }

    private class SessionInfo(val id: Long)

    /** 解析耗时与次数。 */
    private class ResolveTiming {
        private var startMs = 0L
        private var endMs = 0L
        private var count = 0

        fun setStartMs(ms: Long) {
            // Zero clears the start and is not counted as an attempt.
            if (ms != 0L) count++
            startMs = ms
        }

        fun setEndMs(ms: Long) {
            endMs = ms
        }

        /**
         * Returns 0 when the start has been cleared.
         */
        fun elapsedMs(): Long = if (startMs == 0L) 0L else clockNow() - startMs

        fun attempts(): Int = count

        private fun clockNow() = SystemClock.elapsedRealtime()
    }

    private class EventReporter {
        fun reportFailure(code: String, message: String?, attempts: Int, elapsedMs: Long) {
            Logger.warn(TAG, "$code attempts=$attempts elapsedMs=$elapsedMs: $message")
        }

        fun report(sessionId: Long, error: DCPlayerError) {
            Logger.warn(TAG, "session=$sessionId error=${error.code} ${error.message}")
        }
    }

    /** 一次切源请求。 */
    private class PlaybackSession(val sequence: Long, val localFile: File?, val startedAtMs: Long, val callback: (DCPlayerError?) -> Unit)

    /** 切源目标。 */
    private class SessionState(val url: String, val qualityKey: String, val preferLocalFile: Boolean, val displayMode: AspectMode) {
        var protocol: String? = null
        var downloadedFile: File? = null
        /**
         * Read by prepareSwitch as the new player's start position.
         */
        var startPositionMs = 0L
    }

    companion object {
        private const val TAG = "DCVodPlayer"
        private const val SWITCH_TIMEOUT_MS = 15_000L
        /**
         * Shared by every instance in the process.
         */
        private val sessionIds = AtomicLong()

        fun create(context: Context, url: String, config: DCPlaybackConfig): VodPlayer = VodPlayer(context, url, config)
    }
}
