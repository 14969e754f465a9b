/*
 * Wraps one DcClient playback instance bound to a caller-supplied container and drives start,
 * reuse, pause/resume and teardown on the main thread. A shared AtomicLong generation is bumped
 * whenever a start or stop supersedes earlier work. All SDK callbacks, as well as the start,
 * restart and watchdog tasks, capture that generation and drop themselves once it is stale;
 * progressToken does the same for the watchdog timers. Three independent pause flags must all
 * clear before playback resumes, and leaving the media viewer forces a new instance. While a new
 * instance starts, old render views and a captured frozen-frame ImageView cover the container
 * until the first video frame is handed off, and a global layout listener keeps render views
 * scaled to fill the container.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.render.RenderViewType;
import app.privatechat.EventManager;
import app.privatechat.SellyBootstrap;
import app.state.PlayState;
import app.stream.AspectMode;
import app.stream.DCLivePlayerStats;
import app.stream.DCLiveError;
import app.stream.PlaybackState;
import app.stream.SessionListener;

import com.dc.dcsdk.DcClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

/**
 * Selly SDK 播放器封装：管理 SDK 实例与渲染容器、暂停/恢复、看门狗重建，并上报播放事件。
 */
public final class SellyPlayer {

    // ═══════════════ 静态 & 成员 ═══════════════
    private static final ExecutorService stopExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Selly-SdkStop");
        t.setDaemon(true);
        return t;
    });

    private final Context appContext;
    /**
     * Package-private so FrameReadyWaiter can post the first-frame handoff on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by every start that builds a new instance and by every stop. Posted tasks and SDK
     * callbacks compare their captured value against it and do nothing once it has moved on.
     * Package-private because FrameReadyWaiter checks it too.
     */
    final AtomicLong generation = new AtomicLong();
    /**
     * Incremented by resetProgress and by each watchdog scheduling. A pending watchdog acts only
     * if its captured token is still current, so any later pause, resume or restart cancels it.
     */
    private final AtomicLong progressToken = new AtomicLong();

    final String playerId;
    private final boolean mainChannel;

    // ── 当前参数 ──
    private String rtmpUrl = "";
    /**
     * Package-private because FrameReadyWaiter reads it. It is set by startPlayback and
     * setContainer, and it becomes null only through stopPlayer.
     */
    ViewGroup container;
    /**
     * These start parameters are kept for rebuilds and added to every dispatched event.
     */
    private int roomId;
    private int roomSessionId;
    private int latencyMs;
    private int streamIndex;

    // ── SDK 实例 & 状态 ──
    private DcClient player;
    private StateListener stateListener;

    /** 当前对外状态。 */
    private PlayState.LifecycleState playerState = PlayState.LifecycleState.INITIALIZED;
    /**
     * Survives instance rebuilds. It is reapplied to each new instance and on every accepted
     * reload or switch, and it is reset only when the room or session changes.
     */
    private boolean muted;

    // ── 状态标志 ──
    private boolean pausedByNetwork;
    /**
     * Each pause source has its own flag. Every resume path returns early while another flag is
     * still set, so playback resumes only after the last source lets go.
     */
    private boolean pausedByBackground;
    private boolean pausedByMediaViewer;
    /** 退出媒体查看器后需要换实例重拉。 */
    private boolean resumePending;
    /**
     * Set by the first-video-frame callback and cleared on every start or accepted reattach. It
     * gates the zero-fps freeze so that no overlay is installed before a picture exists.
     */
    private volatile boolean videoFrameRendered;
    /**
     * These count consecutive stats reports with zero and non-zero fps; each count is reset by a
     * report of the opposite kind.
     */
    private int zeroFpsCount;
    private int nonZeroFpsCount;

    /** 置 true 表示看门狗期间已有播放进展。 */
    private volatile boolean frameStalled;

    /** 看门狗期间 SDK 是否发过信号。 */
    private volatile boolean sdkSignalReceived;

    /** 上次上报统计的时间（每 5 秒最多一次）。 */
    private long lastStatsReportMs;

    // ── 渲染容器管理 ──
    private ImageView frozenFrameView;
    /**
     * Records why the overlay was installed. Only an overlay with reason stats_zero_fps is removed
     * automatically when fps recovers.
     */
    private volatile String frozenReason;
    /**
     * A half-size snapshot taken when fps first drops to zero. showFrozenOverlay uses it in
     * preference to a fresh live capture and then takes ownership of it.
     */
    private Bitmap riskFrame;
    private volatile boolean riskFrameSaved;
    /**
     * The new instance's render view, held at alpha 0 beneath the cover views during a preserving
     * rebuild; clearOverlays makes it opaque again.
     */
    private View hiddenView;
    /**
     * Render views of the previous instance that are kept in the container as cover until the new
     * instance's first frame is handed off.
     */
    private final List<View> legacyViews = new ArrayList<>();

    // ── 布局监听 ──
    private ViewGroup attachedContainer;
    /**
     * Stored together with attachedContainer so that detaching removes the listener from the same
     * observer it was added to.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    // 异步停止后待释放的上一个 SDK 实例
    private DcClient previousPlayer;

    // ── 看门狗 ──
    private static final int RETRY_DELAY_MS = 3000;

    /**
     * Keeps the application context, so the SDK instances created later do not hold on to the
     * caller's context.
     */
    public SellyPlayer(Context context, String playerId, boolean mainChannel) {
        this.appContext = context.getApplicationContext();
        this.playerId = playerId;
        this.mainChannel = mainChannel;
    }

    // ═══════════════ 播放生命周期 ═══════════════

    /**
     * 开始播放（同房间同会话且已有实例：复用实例换源；否则重建实例）。
     */
    public void startPlayback(String url, ViewGroup container, int roomId, int roomSessionId, int latencyMs, int streamIndex) {
        // Invalid input only dispatches an error event; the state, the generation and all stored
        // parameters are left unchanged.
        if (url == null || url.isEmpty() || container == null) {
            reportStartError("INVALID_PARAMS", "Selly RTMP URL 或渲染视图为空");
            return;
        }

        // 房间或会话变化时清除上一会话的静音。
        boolean sessionChanged = (this.roomSessionId > 0 && roomSessionId > 0 && this.roomSessionId != roomSessionId)
                || (this.roomId > 0 && roomId > 0 && this.roomId != roomId);
        if (sessionChanged && muted) {
            Logger.i("PKV2-I: [SellyPlayer] 新房间会话重置上一会话遗留静音 " + playerId
                    + ", roomId=" + this.roomId + "->" + roomId + ", roomSessionId=" + this.roomSessionId + "->" + roomSessionId);
            muted = false;
        }
        // A new session also drops a media-viewer pause left over from the old one, so that its
        // pending restart cannot fire on the new stream.
        if (sessionChanged) {
            pausedByMediaViewer = false;
            resumePending = false;
        }

        // 同房间同会话同容器且已有实例时复用该实例。
        boolean sameRoom = this.roomId != 0 && this.roomId == roomId && this.container == container;
        boolean reuseSdk = sameRoom && !sessionChanged && player != null;
        // On reuse the generation is kept, so the live instance's callbacks still pass isLive. On
        // a rebuild it is bumped first, which invalidates everything tied to the old instance.
        long nextGen = reuseSdk ? generation.get() : generation.incrementAndGet();
        // Captured before it is overwritten, so that reattachOrRestart can tell a reload of the
        // same URL from a stream switch.
        String oldUrl = rtmpUrl;
        rtmpUrl = url;
        this.container = container;
        this.roomId = roomId;
        this.roomSessionId = roomSessionId;
        this.latencyMs = latencyMs;
        this.streamIndex = streamIndex;
        // A start clears the network and background pauses. A media-viewer pause within the same
        // session stays in place.
        pausedByNetwork = false;
        pausedByBackground = false;
        resetProgress();
        lastStatsReportMs = 0;
        // Runs before the posted start. The generation already equals nextGen, so this update
        // passes the check in setState.
        setState(PlayState.LifecycleState.CONNECTING, nextGen, "start");

        if (reuseSdk) {
            runOnMain(() -> reattachOrRestart(nextGen, oldUrl, url));
        } else {
            // A start in the same room and container that cannot reuse the instance (a new
            // session, or no instance) still rebuilds in preserving mode, so the old picture stays
            // until the new instance renders.
            boolean finalSameRoom = sameRoom;
            runOnMain(() -> startSession(nextGen, finalSameRoom));
        }
    }

    /**
     * Bumping the generation first makes any pending start, watchdog and SDK callback of the
     * current instance stale before the release runs.
     */
    public void stopSession() {
        long nextGen = generation.incrementAndGet();
        rtmpUrl = "";
        pausedByNetwork = false;
        pausedByBackground = false;
        pausedByMediaViewer = false;
        resumePending = false;
        resetProgress();

        runOnMain(this::releasePlayer);

        // STOPPED bypasses the generation check in setState, so it is reported even though the
        // generation was just bumped.
        setState(PlayState.LifecycleState.STOPPED, nextGen, "stop");
    }

    /**
     * Besides the session stop, the parked instance is released and the container reference is
     * dropped.
     */
    public void stopPlayer() {
        stopSession();
        runOnMain(this::releaseStandbySdk);

        // Cleared on the main thread after the posted release, unless a newer start took over.
        final long stopGen = generation.get();
        runOnMain(() -> {
            if (stopGen == generation.get()) container = null;
        });
        // setState in stopSession has already run synchronously, so the listener received STOPPED
        // before it is cleared.
        stateListener = null;
    }

    // ═══════════════ 生命周期联动 API ═══════════════
    public boolean pauseForNetwork() {
        // Returns false when there is no instance or no URL. Otherwise resetProgress cancels any
        // pending watchdog before the overlay and the SDK pause are applied on the main thread.
        if (!hasActiveSession()) return false;
        pausedByNetwork = true;
        resetProgress();
        runOnMain(this::applyNetworkPause);
        return true;
    }

    public boolean resumeFromNetwork() {
        // Returns true even when it only clears its own flag, because that still counts as
        // handled.
        if (!pausedByNetwork || !hasActiveSession()) return false;
        pausedByNetwork = false;
        // 仍被后台或媒体查看器暂停时不在此恢复。
        if (pausedByBackground || pausedByMediaViewer) return true;
        // While a media-viewer restart is pending, that path rebuilds the instance instead of
        // resuming it.
        if (resumeSdkAfter("network_resume_after_media_viewer")) {
            return true;
        }
        // Resumes the instance and arms the 3-second progress watchdog.
        retryConnection();
        return true;
    }

    public boolean pauseForBackground() {
        if (!hasActiveSession()) return false;
        pausedByBackground = true;
        resetProgress();
        // Unlike the network pause, this pause installs no frozen overlay.
        runOnMain(this::pauseSdkRender);
        return true;
    }

    public boolean resumeFromBackground() {
        if (!pausedByBackground || !hasActiveSession()) return false;
        pausedByBackground = false;
        // 仍被网络或媒体查看器暂停时不在此恢复。
        if (pausedByNetwork || pausedByMediaViewer) return true;
        if (resumeSdkAfter("background_resume_after_media_viewer")) {
            return true;
        }
        resetProgress();
        // A background resume calls resume directly and arms no watchdog.
        runOnMain(this::resumeSdk);
        return true;
    }

    // ═══════════════ 暂停/恢复状态机 ═══════════════

    /**
     * 进媒体查看器：暂停播放，退出后换实例重拉。
     * @return true 已发起暂停。
     */
    public boolean pauseForMediaViewer() {
        if (!hasActiveSession()) return false;
        pausedByMediaViewer = true;
        // resumePending outlives this flag and is cleared only in restartOnViewerExit. A resume
        // from network or background therefore also rebuilds the instance while it is still set.
        resumePending = true;
        resetProgress();
        runOnMain(this::pauseSdkRenderAgain);
        return true;
    }

    /**
     * 出媒体查看器：仍被网络/后台暂停时不恢复。
     * @return true 已处理退出。
     */
    public boolean resumeFromMediaViewer() {
        if (!pausedByMediaViewer || !hasActiveSession()) return false;
        pausedByMediaViewer = false;
        if (pausedByNetwork || pausedByBackground) return true;
        // The result is ignored; without a pending restart, leaving the viewer does not resume the
        // instance here.
        resumeSdkAfter("media_viewer_exit");
        return true;
    }

    public void setMuted(boolean muted) {
        // Stored first so that future instances pick it up; the current instance gets it on the
        // main thread.
        this.muted = muted;
        runOnMain(this::applyMute);
    }

    public void setContainer(ViewGroup container) {
        if (container == null) return;
        // Stored even when no instance exists; rebindView then does nothing, and the next start
        // attaches there.
        this.container = container;
        runOnMain(() -> rebindView(container));
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public boolean isPlaying() {
        // Reads player once into a local, so the null check and the call see the same instance.
        DcClient sdk = player;
        return sdk != null && sdk.isPlaying();
    }

    public boolean isSameSession(String url, int roomSessionId) {
        return url != null && url.equals(rtmpUrl) && roomSessionId == this.roomSessionId;
    }

    // ══════════ 状态推送 ══════════

    public interface StateListener {
        void onStateChanged(String playerId, PlayState.LifecycleState state);
    }

    // ═══════════════ 内部实现 ═══════════════

    private void startSession(long startGeneration, boolean reuseExistingSdk) {
        // A stale generation, a stop (empty URL) or a missing container makes a posted start a
        // no-op.
        if (startGeneration != generation.get() || rtmpUrl.isEmpty() || container == null) return;
        resetProgress();
        // Cleared so the zero-fps freeze stays off until the new instance has drawn a frame.
        videoFrameRendered = false;
        try {
            // 保留重建时收集旧视图，新实例出画前由它们和冻结帧盖住画面。
            List<View> preservedViews = new ArrayList<>();
            // Preserving mode freezes the current picture first and then collects cover views. It
            // takes a previous rebuild's legacy views if there are any, removing its still-hidden
            // render view; otherwise it takes every current child except the overlay.
            if (reuseExistingSdk) {
                showFrozenOverlay("preserve_rebuild");
                if (!legacyViews.isEmpty()) {
                    removeHiddenView();
                    preservedViews.addAll(legacyViews);
                    legacyViews.clear();
                } else {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        if (child != frozenFrameView) preservedViews.add(child);
                    }
                }
            } else {
                // Fresh mode drops the hidden view, the cover views and the overlay.
                clearOverlays();
                removeFrozenFrame("source_switch");
            }
            // In preserving mode the old instance is stopped and released in place and the views
            // are left alone, so its render views stay as cover. In fresh mode the old instance is
            // muted, detached, stopped on the background thread and parked.
            releaseStandbySdk();
            releaseSdk(false, !reuseExistingSdk);
            if (reuseExistingSdk) {
                // Counts how many collected views are still attached after the release; the count
                // is used only for the log.
                int keptAlive = 0;
                for (View v : preservedViews) {
                    if (v.getParent() == container) keptAlive++;
                }
                Logger.i("PKV2-I: [SellyPlayer] 恢复重建旧视图存活检查 " + playerId
                        + ", collected=" + preservedViews.size() + ", survivors=" + keptAlive);
            }

            DcClient sdk = DcClient.Companion.create(appContext);
            // Published before the listener is wired, because every callback compares its instance
            // with player through isLive.
            player = sdk;

            sdk.setSessionListener(new SessionListener() {
                @Override
                public void onDetails(DcClient p, boolean reconnecting, String reason, Map details) {
                    if (!isLive(sdk, startGeneration)) return;
                    // Every callback that sets sdkSignalReceived cancels the no-signal rebuild in
                    // checkNoSdkSignal. Setting frameStalled to true cancels the progress rebuild
                    // in recoverFromWatchdog.
                    sdkSignalReceived = true;
                    // Only a detail report that is not a reconnect counts as playback progress.
                    if (!reconnecting) frameStalled = true;
                    Map<String, Object> data = new HashMap<>();
                    if (details != null) data.putAll(details);
                    data.put("isReconnecting", reconnecting);
                    data.put("detail", reason != null ? reason : "");
                    sendEvent("onReconnectStateChanged", data);
                }

                @Override
                public void onBytes(DcClient p, long bytes) {
                    if (!isLive(sdk, startGeneration)) return;
                    Logger.d("PKV2-D: [SellyPlayer] 首个音频帧 " + playerId);
                    sendEvent("onFirstAudioFrame", new HashMap<>());
                }

                @Override
                public void onMetrics(DcClient p, DCLivePlayerStats stats) {
                    if (!isLive(sdk, startGeneration)) return;
                    // Metrics count as progress for recoverFromWatchdog but do not set
                    // sdkSignalReceived, so they do not stop the no-signal rebuild.
                    frameStalled = true;
                    // The fps bookkeeping runs on every report; only the event dispatch below is
                    // throttled.
                    handleStatsFps(stats);
                    reportPlaybackStats(stats);
                }

                @Override
                public void onStarted(DcClient p) {
                    if (!isLive(sdk, startGeneration)) return;
                    // 追延迟结束。
                    Map<String, Object> data = new HashMap<>();
                    data.put("phase", "end");
                    sendEvent("onLatencyChasingChanged", data);
                }

                @Override
                public void onProgress(DcClient p, float speed) {
                    if (!isLive(sdk, startGeneration)) return;
                    // 追延迟开始，附带倍速。
                    Map<String, Object> data = new HashMap<>();
                    data.put("phase", "start");
                    data.put("speed", speed);
                    sendEvent("onLatencyChasingChanged", data);
                }

                @Override
                public void onDuration(DcClient p, long positionMs) {
                    if (!isLive(sdk, startGeneration)) return;
                    sdkSignalReceived = true;
                    frameStalled = true;
                    // This enables the zero-fps freeze for this instance.
                    videoFrameRendered = true;
                    scheduleFreezeFrame("first_video_frame");
                    int cost = latencyMs > 0 ? latencyMs : roomId;
                    Map<String, Object> promData = new HashMap<>();
                    promData.put("roomId", roomId);
                    promData.put("roomSessionId", roomSessionId);
                    promData.put("playerId", playerId);
                    promData.put("backend", "SELLY");
                    // The handoff, which removes cover views and the overlay and reports the first
                    // frame, waits until the TextureView holds a frame and then 300 ms longer, and
                    // runs only while the generation is unchanged.
                    postFrameWait(startGeneration, () -> postFirstFrameDetailed(startGeneration, cost, promData));
                    // PLAYING is reported at once, before the visual handoff completes.
                    setState(PlayState.LifecycleState.PLAYING, startGeneration, "first_video_frame");
                }

                @Override
                public void onFailure(DcClient p, DCLiveError err) {
                    if (!isLive(sdk, startGeneration)) return;
                    sdkSignalReceived = true;
                    // setState drops a repeated ERROR, but reportError still sends onPlayError for
                    // each failure.
                    setState(PlayState.LifecycleState.ERROR, startGeneration, "error");
                    reportError(err);
                }

                @Override
                public void onInfo(DcClient p, PlaybackState state) {
                    if (!isLive(sdk, startGeneration)) return;
                    sdkSignalReceived = true;
                    if (state == PlaybackState.Reconnecting) scheduleFreezeFrame("sdk_reconnecting");
                    if (state == PlaybackState.Playing) {
                        frameStalled = true;
                        scheduleFreezeFrame("sdk_playing");
                    }
                    // Every SDK state is mapped through mapPlaybackState, with the enum name used
                    // as the reason.
                    setState(mapPlaybackState(state), startGeneration, state.name());
                }

                @Override
                public void onStateChanged(DcClient p, boolean rendering, String reason) {
                    if (!isLive(sdk, startGeneration)) return;
                    // Both edges trigger a refit; the boolean is forwarded unchanged as the
                    // stalled flag.
                    scheduleFreezeFrame(rendering ? "stalled" : "stall_recovered");
                    Map<String, Object> data = new HashMap<>();
                    data.put("stalled", rendering);
                    data.put("reason", reason != null ? reason : "");
                    sendEvent("onPlaybackStallStateChanged", data);
                }
            });

            // Each new instance inherits the stored mute before it starts.
            sdk.setMuted(muted);
            // 缩放模式设置失败不影响起播。
            try {
                sdk.setScaleMode(AspectMode.ASPECT_FILL);
            } catch (Throwable ex) {
                Logger.w("PKV2-W: [SellyPlayer] setScaleMode(ASPECT_FILL) 失败 " + playerId + ": " + ex.getMessage());
            }

            // The instance is attached first. Then every child that is neither a cover view nor
            // the overlay (the new render view) goes to alpha 0, cover views that the release
            // detached go back at index 0, and the overlay stays on top.
            if (reuseExistingSdk && !preservedViews.isEmpty()) {
                // 保留旧视图：新渲染视图先隐藏，旧视图放回底层。
                sdk.attachTo(container, RenderViewType.TEXTURE_VIEW);
                List<View> preserved = preservedViews;
                legacyViews.addAll(preserved);
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child == frozenFrameView) continue;
                    if (!preserved.contains(child)) {
                        hiddenView = child;
                        child.setAlpha(0f);
                    }
                }
                int reattached = 0;
                for (View view : preserved) {
                    if (view.getParent() == null) {
                        try {
                            // Index 0 places a cover view beneath the new render view, while the
                            // overlay above still hides both.
                            container.addView(view, 0);
                            reattached++;
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (frozenFrameView != null) {
                    if (frozenFrameView.getParent() == null) {
                        try {
                            container.addView(frozenFrameView);
                            reattached++;
                        } catch (Throwable ignored) {
                        }
                    }
                    frozenFrameView.bringToFront();
                }
                Logger.i("PKV2-I: [SellyPlayer] 恢复重建保留最后一帧 " + playerId
                        + ", legacyViews=" + preserved.size() + ", reattached=" + reattached);
            } else {
                // With no cover views the container is emptied before the new render view is
                // attached.
                container.removeAllViews();
                sdk.attachTo(container, RenderViewType.TEXTURE_VIEW);
            }
            // Restores full visibility and opacity on the container before playback starts.
            showView(container);
            // Registers the refit-on-layout listener and also performs one immediate fit.
            attachLayoutListener(container);
            SellyBootstrap.reapplyBudget(sdk, playerId);

            sdk.startPlay(rtmpUrl);
        } catch (Throwable t) {
            Logger.e("PKV2-E: [SellyPlayer] 启动失败 " + playerId, t);
            setState(PlayState.LifecycleState.ERROR, startGeneration, "start_error");
            reportStartError("START_ERROR", t.getMessage());
        }
    }

    /** 复用当前实例换源，失败则换实例重建。 */
    private void reattachOrRestart(long startGeneration, String oldUrl, String newUrl) {
        // Skips the work if another start or a stop has happened since this task was posted.
        if (startGeneration != generation.get() || rtmpUrl.isEmpty()) return;
        if (!reattachSameSession(oldUrl, newUrl, "start")) {
            // The rebuild runs in preserving mode under a new generation, so callbacks of the
            // rejected instance no longer count.
            startSession(generation.incrementAndGet(), true);
        }
    }

    /**
     * For the same URL, reload's return value decides whether the instance is reused. For a
     * different URL, switchStream is treated as accepted. Example: A -> B calls switchStream(B)
     * and returns true. Every accepted path arms the 3-second no-signal watchdog; any throwable
     * returns false, and the caller then rebuilds.
     */
    private boolean reattachSameSession(String oldUrl, String newUrl, String reason) {
        DcClient sdk = player;
        if (sdk == null || newUrl == null || newUrl.isEmpty()) return false;
        try {
            boolean sameUrl = newUrl.equals(oldUrl);
            boolean reused;
            String action;
            if (sameUrl) {
                // For the same URL, a false result from reload sends the caller to a rebuild.
                reused = sdk.reload();
                action = reused ? "reload_accepted" : "reload_ignored";
            } else {
                sdk.switchStream(newUrl);
                reused = true;
                action = "restart_submitted";
            }
            if (reused) {
                // Cleared so that first-frame detection starts over for the new stream.
                videoFrameRendered = false;
                sdk.setMuted(muted);
                scheduleWatchdog(reason, action);
            }
            Logger.i("PKV2-I: [SellyPlayer] 同实例恢复 " + playerId + ", reason=" + reason
                    + ", sameUrl=" + sameUrl + ", " + action);
            return reused;
        } catch (Throwable t) {
            Logger.e("PKV2-E: [SellyPlayer] 同实例恢复异常，退回换实例重建 " + playerId, t);
        }
        return false;
    }

    /**
     * 同实例恢复后 3 秒内没有 SDK 信号则换实例重建。
     */
    private void scheduleWatchdog(String reason, String action) {
        // The watchdog captures the generation and a fresh token, and both flags are cleared so
        // that only signals arriving after this point count.
        final long g = generation.get();
        final long pt = progressToken.incrementAndGet();
        frameStalled = false;
        sdkSignalReceived = false;
        mainHandler.postDelayed(() -> checkNoSdkSignal(g, pt, reason, action), 3_000);
    }

    private void checkNoSdkSignal(long g, long pt, String reason, String action) {
        // A newer generation or token, any SDK signal, any active pause or a stop cancels the
        // rebuild.
        if (g != generation.get() || pt != progressToken.get() || sdkSignalReceived
                || pausedByNetwork || pausedByBackground || pausedByMediaViewer || rtmpUrl.isEmpty()) {
            return;
        }
        Logger.w("PKV2-W: [SellyPlayer] 同实例恢复3秒无SDK信号，视为被忽略，换实例重建 " + playerId
                + ", reason=" + reason + ", " + action);
        // The rebuild runs in preserving mode under a new generation.
        startSession(generation.incrementAndGet(), true);
    }

    private void releasePlayer() {
        // Clears the views and uses the deferred stop path.
        releaseSession(true);
    }

    private void releaseSession(boolean clearRemaining) {
        releaseSdk(clearRemaining, true);
    }

    /**
     * 释放当前 SDK 实例。deferRelease 时静音、解绑视图并在后台线程停止，实例留待下次启动前释放；
     * 否则就地停止并释放。clearViews 时清空容器。
     */
    private void releaseSdk(boolean clearViews, boolean deferRelease) {
        // The listener is detached first, so a layout pass cannot refit views that are being torn
        // down.
        detachLayoutListener();
        DcClient sdk = player;
        // player is nulled before stopping, so callbacks from this instance fail isLive straight
        // away.
        player = null;
        if (sdk != null) {
            if (deferRelease) {
                try {
                    // The instance is muted and its render view detached synchronously, which
                    // silences and unhooks it at once while stop runs later on the executor
                    // thread.
                    sdk.setMuted(true);
                } catch (Throwable ignored) {
                }
                try {
                    sdk.detachRenderView();
                } catch (Throwable ignored) {
                }
                stopExecutor.execute(() -> {
                    try {
                        sdk.stop();
                    } catch (Throwable ignored) {
                    }
                });
                // Parked until releaseStandbySdk runs at the next startSession or in stopPlayer.
                previousPlayer = sdk;
            } else {
                try {
                    sdk.stop();
                } catch (Throwable ignored) {
                }
                try {
                    sdk.release();
                } catch (Throwable ignored) {
                }
            }
        }
        // Clearing also releases the hidden view, the cover views, the overlay and the risk frame
        // before the container is emptied.
        if (clearViews && container != null) {
            clearOverlays();
            removeFrozenFrame("release_clear");
            recycleRiskFrame();
            try {
                container.removeAllViews();
            } catch (Throwable ignored) {
            }
        }
    }

    private void releaseStandbySdk() {
        DcClient old = previousPlayer;
        previousPlayer = null;
        if (old == null) return;
        try {
            old.release();
        } catch (Throwable ignored) {
        }
    }

    // ── 状态管理 ──

    private void scheduleFreezeFrame(String reason) {
        runOnMain(() -> freezeFrame(reason));
    }

    /**
     * Only refits the render views: once now, and again from the container's message queue to
     * catch size changes made afterwards.
     */
    private void freezeFrame(String reason) {
        ViewGroup target = container;
        if (target == null) return;
        fitViews(target, reason);
        target.post(() -> fitViews(target, reason + "_posted"));
    }

    /**
     * 按统计 fps 管理冻结帧：fps 为 0 时留存风险帧，连续两次为 0 时覆盖；连续两次非 0 时撤除。
     */
    private void handleStatsFps(DCLivePlayerStats stat) {
        // Example: after the first frame, fps reports 0, 0 capture a risk frame on the first
        // report and install the overlay on the second. Reports 25, 25 then recycle any risk frame
        // and, on the second report, remove an overlay whose reason is stats_zero_fps. All view
        // work is posted to the main thread.
        if (stat.getFps() > 0) {
            zeroFpsCount = 0;
            nonZeroFpsCount++;
            if (riskFrameSaved) {
                runOnMain(this::recycleRiskFrame);
            }
            if (nonZeroFpsCount >= 2 && "stats_zero_fps".equals(frozenReason)) {
                runOnMain(this::clearFrozenFrame);
            }
        } else {
            nonZeroFpsCount = 0;
            if (!riskFrameSaved) {
                runOnMain(this::captureRiskFrame);
            }
            zeroFpsCount++;
            // Needs a rendered frame and no existing overlay; the counter keeps rising past 2, so
            // each later zero report retries.
            if (zeroFpsCount >= 2 && videoFrameRendered && frozenFrameView == null) {
                runOnMain(this::freezeOnZeroFps);
            }
        }
    }

    private void freezeOnZeroFps() {
        showFrozenOverlay("stats_zero_fps");
    }

    private void clearFrozenFrame() {
        // Removes only an overlay installed for zero fps, and never while a preserving rebuild
        // still hides its new render view.
        if (!"stats_zero_fps".equals(frozenReason)) return;
        if (hiddenView != null) return;
        removeFrozenFrame("fps_recovered");
    }

    // ── 显示状态 ──

    private void applyMute() {
        DcClient sdk = player;
        if (sdk != null) sdk.setMuted(muted);
    }

    /**
     * 把当前 SDK 实例的渲染重新挂到新容器。
     */
    private void rebindView(ViewGroup newContainer) {
        // Does nothing without an instance. The container field has already been switched by
        // setContainer.
        DcClient sdk = player;
        if (sdk == null) return;
        try {
            clearOverlays();
            removeFrozenFrame("rebind");
            sdk.detachRenderView();
            detachLayoutListener();
            // Empties the new container completely, including any cover views it holds, before the
            // render view is attached there.
            newContainer.removeAllViews();
            sdk.attachTo(newContainer, RenderViewType.TEXTURE_VIEW);
            showView(newContainer);
            attachLayoutListener(newContainer);
        } catch (Throwable t) {
            Logger.e("PKV2-E: [SellyPlayer] 视图重绑失败 " + playerId, t);
        }
    }

    /**
     * Reveals the new render view and drops the cover views and the overlay.
     */
    private void onFirstFrame() {
        clearOverlays();
        removeFrozenFrame("first_frame");
    }

    private void postFirstFrameDetailed(long startGeneration, int cost, Map<String, Object> promData) {
        // Re-checked because the 300 ms delay leaves room for a restart or a stop.
        if (startGeneration != generation.get()) return;
        onFirstFrame();
        EventManager.getInstance().notifyFirstFrameDetailed(
                mainChannel ? "rtmp_main" : "rtmp_secondary",
                cost,
                String.valueOf(streamIndex),
                promData);
    }

    /** 在主线程等渲染面出画后再执行首帧交接。 */
    private void postFrameWait(long expectedGeneration, Runnable action) {
        runOnMain(() -> awaitSurfaceFrame(expectedGeneration, action));
    }

    /**
     * If there is no container, or a frame is already on screen, the action is simply delayed by
     * 300 ms. Otherwise FrameReadyWaiter polls every display frame until isFrameRendered holds.
     */
    private void awaitSurfaceFrame(long expectedGeneration, Runnable action) {
        if (expectedGeneration != generation.get()) return;
        ViewGroup target = container;
        if (target == null) {
            mainHandler.postDelayed(action, 300);
            return;
        }
        if (isFrameRendered(target)) {
            mainHandler.postDelayed(action, 300);
            return;
        }
        Logger.i("PKV2-I: [SellyPlayer] 首帧早于画面上屏，等待表面出画 " + playerId
                + ", target=" + describeRenderTarget(target));
        Choreographer.getInstance().postFrameCallback(new FrameReadyWaiter(this, expectedGeneration, action));
    }

    private void applyNetworkPause() {
        // The current picture is frozen before pausing, so the container keeps showing it during
        // the network outage.
        showFrozenOverlay("network_pause");
        DcClient sdk = player;
        if (sdk != null) sdk.pause();
    }

    private void pauseSdkRender() {
        DcClient sdk = player;
        if (sdk != null) sdk.pause();
    }

    private void pauseSdkRenderAgain() {
        DcClient sdk = player;
        if (sdk != null) sdk.pause();
    }

    private void resumeSdkRender() {
        DcClient sdk = player;
        if (sdk != null) sdk.resume();
    }

    private void resumeSdk() {
        DcClient sdk = player;
        if (sdk != null) sdk.resume();
    }

    /**
     * 有待处理的媒体查看器退出时，换实例重拉直播。
     */
    private boolean resumeSdkAfter(String reason) {
        // Returns whether a media-viewer restart was scheduled; true makes the callers skip their
        // plain resume.
        if (!resumePending) return false;
        long g = generation.get();
        resetProgress();
        runOnMain(() -> restartOnViewerExit(g, reason));
        return true;
    }

    private void restartOnViewerExit(long g, String reason) {
        // The flags are checked again on the main thread, because they can change between posting
        // and running.
        if (g != generation.get() || pausedByNetwork || pausedByBackground || pausedByMediaViewer
                || !resumePending || rtmpUrl.isEmpty()) {
            return;
        }
        // Cleared before the rebuild, so a second resume path cannot schedule another restart.
        resumePending = false;
        long nextGen = generation.incrementAndGet();
        Logger.i("PKV2-I: [SellyPlayer] 查看器退出换实例重拉直播点 " + playerId
                + ", reason=" + reason + ", generation=" + nextGen);
        startSession(nextGen, true);
    }

    /**
     * The SDK is resumed, and after RETRY_DELAY_MS the instance is reloaded or rebuilt unless
     * progress arrived.
     */
    private void retryConnection() {
        final long g = generation.get();
        final long pt = progressToken.incrementAndGet();
        frameStalled = false;
        runOnMain(this::resumeSdkRender);
        mainHandler.postDelayed(() -> recoverFromWatchdog(g, pt), RETRY_DELAY_MS);
    }

    private void recoverFromWatchdog(long g, long pt) {
        // Unlike checkNoSdkSignal, a media-viewer pause is not checked here. frameStalled being
        // true means progress was seen.
        if (g != generation.get() || pt != progressToken.get()
                || pausedByNetwork || pausedByBackground || frameStalled
                || rtmpUrl.isEmpty()) {
            return;
        }
        Logger.w("PKV2-W: [SellyPlayer] 恢复3秒无播放进展，重建 " + playerId);
        String url = rtmpUrl;
        // Passing the same URL twice makes this a reload. If the reload is refused, the rebuild
        // keeps generation g; callbacks of the old instance are still rejected because player no
        // longer matches.
        if (!reattachSameSession(url, url, "resume_watchdog")) {
            startSession(g, true);
        }
    }

    /**
     * Example: with generation 7, setState(PLAYING, 6, ...) is dropped, while setState(STOPPED, 6,
     * ...) still goes through.
     */
    private void setState(PlayState.LifecycleState state, long eventGeneration, String reason) {
        // STOPPED 不受代次限制；重复的 ERROR 不再上报。
        if (state != PlayState.LifecycleState.STOPPED && eventGeneration != generation.get()) return;
        if (state == PlayState.LifecycleState.ERROR && playerState == PlayState.LifecycleState.ERROR) return;
        PlayState.LifecycleState prevState = playerState;

        // The listener runs before playerState changes, and the event below carries the previous
        // state as oldState.
        if (stateListener != null) {
            stateListener.onStateChanged(playerId, state);
        }

        playerState = state;
        Map<String, Object> data = new HashMap<>();
        data.put("playerId", playerId);
        data.put("oldState", prevState.name());
        data.put("newState", state.name());
        data.put("reason", reason);
        data.put("roomId", roomId);
        data.put("roomSessionId", roomSessionId);
        data.put("channelType", mainChannel ? "main" : "secondary");
        data.put("source", "SELLY");
        EventManager.getInstance().dispatchEvent("onPlayerStateChanged", data);
    }

    /** 只处理当前实例、当前代次的 SDK 回调。 */
    private boolean isLive(DcClient sdk, long startGeneration) {
        // An empty URL means stopped, so callbacks are dropped even before the generation changes.
        return sdk == player && startGeneration == generation.get() && !rtmpUrl.isEmpty();
    }

    /** SDK 播放状态映射为对外状态。 */
    private static PlayState.LifecycleState mapPlaybackState(PlaybackState state) {
        switch (state) {
            case Playing:
                return PlayState.LifecycleState.PLAYING;
            case Connecting:
            case Reconnecting:
                return PlayState.LifecycleState.CONNECTING;
            case Paused:
                return PlayState.LifecycleState.PAUSED;
            case Failed:
                return PlayState.LifecycleState.ERROR;
            case StoppedOrEnded:
                return PlayState.LifecycleState.STOPPED;
            default:
                // Any unlisted SDK state is reported as INITIALIZED.
                return PlayState.LifecycleState.INITIALIZED;
        }
    }

    private void reportError(DCLiveError err) {
        Map<String, Object> data = new HashMap<>();
        // Code and message fall back to defaults when they are null; the underlying cause's class
        // and message are added only when a cause exists.
        data.put("errorCode", err.getCode() != null ? err.getCode() : "UNKNOWN");
        data.put("errorMessage", err.getMessage() != null ? err.getMessage() : "Selly playback error");
        data.put("numericCode", err.getNumericCode());
        Throwable cause = err.getCause();
        if (cause != null) {
            data.put("underlyingDomain", cause.getClass().getName());
            data.put("underlyingMessage", String.valueOf(cause.getMessage()));
        }
        sendEvent("onPlayError", data);
    }

    private void reportStartError(String code, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("errorCode", code != null ? code : "UNKNOWN");
        data.put("errorMessage", message != null ? message : "Selly playback error");
        sendEvent("onPlayError", data);
    }

    /**
     * Adds the common fields to the caller's map in place, which is why every caller passes a map
     * it owns.
     */
    private void sendEvent(String event, Map<String, Object> data) {
        data.put("playerId", playerId);
        data.put("roomId", roomId);
        data.put("roomSessionId", roomSessionId);
        data.put("channelType", mainChannel ? "main" : "secondary");
        data.put("source", "SELLY");
        EventManager.getInstance().dispatchEvent(event, data);
    }

    private void reportPlaybackStats(DCLivePlayerStats stat) {
        long now = System.currentTimeMillis();
        // lastStatsReportMs is reset to 0 on each start, so the first report after a start is
        // always sent. Example: after a report at t, the next is accepted from t+5000.
        if (now - lastStatsReportMs < 5000) return;
        lastStatsReportMs = now;
        Map<String, Object> data = new HashMap<>();
        data.put("timestampMs", now);
        data.put("rttMs", stat.getRttMs());
        data.put("fps", stat.getFps());
        data.put("width", stat.getWidth());
        data.put("height", stat.getHeight());
        data.put("videoBitrateKbps", stat.getVideoBitrateKbps());
        data.put("audioBitrateKbps", stat.getAudioBitrateKbps());
        data.put("packetLossRate", stat.getPacketLossRatePct());
        sendEvent("onPlaybackStats", data);
    }

    // ── 细节 ──

    private void resetProgress() {
        // Cancels any pending watchdog through a new token and clears the progress flag.
        progressToken.incrementAndGet();
        frameStalled = false;
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs inline; from any other thread it is queued, so it
        // runs after work that is already posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public boolean hasActiveSession() {
        // Only an existing instance together with a non-empty URL counts; all pause and resume
        // entry points depend on this.
        return player != null && !rtmpUrl.isEmpty();
    }

    /**
     * Removes the hidden render view from its parent instead of making it visible again.
     */
    private void removeHiddenView() {
        View view = hiddenView;
        hiddenView = null;
        if (view == null) return;
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes the hidden render view opaque again and detaches every cover view from its parent.
     */
    private void clearOverlays() {
        View view = hiddenView;
        hiddenView = null;
        if (view != null) {
            try {
                view.setAlpha(1f);
            } catch (Throwable ignored) {
            }
        }
        if (legacyViews.isEmpty()) return;
        for (View view1 : legacyViews) {
            try {
                ViewParent parent = view1.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view1);
                }
            } catch (Throwable ignored) {
            }
        }
        legacyViews.clear();
    }

    // ── 视频视图适配 ──

    /** 把容器内的视频视图按 CENTER_CROP 铺满；非布局触发时打印容器层级。 */
    private void fitViews(ViewGroup view, String from) {
        // Only the current container is fitted, so a listener left on an older container does
        // nothing.
        if (view != container) return;
        int vw = view.getWidth();
        int vh = view.getHeight();
        // Skips containers that have not been laid out yet; the layout listener retries later.
        if (vw <= 0 || vh <= 0) return;
        List<View> ordered = new ArrayList<>();
        collectVideoViews(view, ordered);
        for (View videoView : ordered) {
            if (videoView == frozenFrameView) continue;
            // 嵌套三层及以上的视图只改缩放类型，不做变换。
            boolean nested = countDepth(videoView) >= 3;
            applyCenterCropImageView(videoView, vw, vh, from);
            fitViewToCenterCrop(videoView, vw, vh, from, !nested);
        }
        // Layout and attach passes skip the tree dump, so routine layouts add no log lines.
        if ("layout".equals(from) || "attach".equals(from)) {
            return;
        }
        StringBuilder tree = new StringBuilder();
        dumpViewTree(view, 0, tree);
        Logger.i("PKV2-I: [SellyPlayer] 容器层级 " + playerId
                + ", reason=" + from + ", parent=" + vw + "x" + vh
                + ", overlay=" + (frozenFrameView != null)
                + ", pendingLegacy=" + legacyViews.size() + "\n" + tree);
    }

    private void applyCenterCropImageView(View view, int vw, int vh, String from) {
        // Only ImageViews are affected; any other scale type is switched to CENTER_CROP, and the
        // change is logged.
        if (!( view instanceof ImageView)) return;
        ImageView img = (ImageView) view;
        if (img.getScaleType() != ImageView.ScaleType.CENTER_CROP) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Logger.i("PKV2-I: [SellyPlayer] SDK定格图改为CENTER_CROP " + playerId
                    + ", reason=" + from + ", view=ImageView@" + Integer.toHexString(img.hashCode()));
        }
    }

    private void fitViewToCenterCrop(View view, int vw, int vh, String from, boolean applyTransform) {
        if (!applyTransform) {
            return;
        }
        int cw = view.getWidth();
        int ch = view.getHeight();
        if (cw <= 0 || ch <= 0) return;
        // 等比放大（不小于 1）铺满父容器，并把视图中心移到父容器中心。
        float scale = Math.max(1f, Math.max((float) vw / cw, (float) vh / ch));
        int left = offsetInContainer(view, true);
        int top = offsetInContainer(view, false);
        float newPivotX = cw / 2f;
        float newTranslationX = vw / 2f - (left + newPivotX);
        float newPivotY = ch / 2f;
        float newTranslationY = vh / 2f - (top + newPivotY);

        // needUpdate only decides whether the change is logged; the pivot, translation and scale
        // are always reassigned.
        boolean needUpdate =
                Math.abs(view.getScaleX() - scale) > 0.001f ||
                        Math.abs(view.getScaleY() - scale) > 0.001f ||
                        Math.abs(view.getTranslationX() - newTranslationX) > 0.001f ||
                        Math.abs(view.getTranslationY() - newTranslationY) > 0.001f;

        view.setPivotX(newPivotX);
        view.setPivotY(newPivotY);
        view.setTranslationX(newTranslationX);
        view.setTranslationY(newTranslationY);
        view.setScaleX(scale);
        view.setScaleY(scale);

        if (needUpdate) {
            Logger.i("PKV2-I: [SellyPlayer] 渲染视图CENTER_CROP填充 " + playerId
                    + ", reason=" + from + ", view=" + view.getClass().getSimpleName()
                    + "@" + Integer.toHexString(view.hashCode())
                    + ", parent=" + vw + "x" + vh
                    + ", child=" + cw + "x" + ch
                    + ", scale=" + scale
                    + ", translation=" + newTranslationX + "," + newTranslationY);
        }
    }

    /** 视图相对渲染容器的左（horizontal）或上偏移。 */
    private int offsetInContainer(View view, boolean horizontal) {
        // Sums left or top offsets up to the container; if the container is not an ancestor, the
        // sum runs to the root.
        int offset = 0;
        View v = view;
        while (v != null && v != container) {
            offset += horizontal ? v.getLeft() : v.getTop();
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return offset;
    }

    /** 挂布局监听：每次布局后重新适配视频视图。 */
    private void attachLayoutListener(final ViewGroup view) {
        detachLayoutListener();
        // 裁掉放大后超出容器的部分。
        view.setClipChildren(true);
        view.setClipToPadding(true);
        attachedContainer = view;
        layoutListener = () -> onLayoutChanged(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        fitViews(view, "attach");
    }

    private void onLayoutChanged(ViewGroup view) {
        fitViews(view, "layout");
    }

    private void detachLayoutListener() {
        ViewGroup attached = attachedContainer;
        ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener;
        attachedContainer = null;
        layoutListener = null;
        if (attached == null || listener == null) return;
        android.view.ViewTreeObserver observer = attached.getViewTreeObserver();
        // A dead observer would throw on removal, so removal is attempted only while it is alive.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    private static void collectVideoViews(ViewGroup view, List<View> out) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Matched views are not searched further. ImageViews count too, including the overlay,
            // which fitViews skips.
            if (child instanceof TextureView || child instanceof SurfaceView || child instanceof ImageView) {
                out.add(child);
            } else if (child instanceof ViewGroup) {
                collectVideoViews((ViewGroup) child, out);
            }
        }
    }

    /** 视图到渲染容器之间的层数。 */
    private int countDepth(View child) {
        // A direct child of the container has depth 1.
        int depth = 0;
        View v = child;
        while (v != null && v != container) {
            depth++;
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return depth;
    }

    /** 递归转储视图树（尺寸、位置、缩放、平移、可见性、透明度）。 */
    private static void dumpViewTree(View v, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) out.append("  ");
        out.append(v.getClass().getSimpleName()).append('@').append(Integer.toHexString(v.hashCode()))
                .append(" size=").append(v.getWidth()).append('x').append(v.getHeight())
                .append(" pos=").append(v.getLeft()).append(',').append(v.getTop())
                .append(" scale=").append(v.getScaleX())
                .append(" tr=").append(v.getTranslationX()).append(',').append(v.getTranslationY())
                .append(" vis=").append(v.getVisibility())
                .append(" alpha=").append(v.getAlpha());
        if (v instanceof TextureView) {
            out.append(" avail=").append(((TextureView) v).isAvailable());
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                dumpViewTree(vg.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
    }

    /**
     * Returns the first TextureView in depth-first order, whatever its visibility, and whether or
     * not it is the overlay or a cover view; the snapshot code uses it.
     */
    private static TextureView findTextureView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextureView) return (TextureView) child;
            if (child instanceof ViewGroup) {
                TextureView nested = findTextureView((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private TextureView findRenderTexture(ViewGroup container) {
        // During a preserving rebuild the search starts at the hidden new render view, so that
        // textures of the cover views are not mistaken for it.
        View root = hiddenView != null ? hiddenView : container;
        return findTextureIn(root);
    }

    private TextureView findTextureIn(View v) {
        // Invisible subtrees, the overlay and the cover views are all excluded.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v == frozenFrameView || legacyViews.contains(v)) return null;
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextureView found = findTextureIn(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 渲染面可用、可见且已收到帧。 */
    boolean isFrameRendered(ViewGroup container) {
        // isShown checks visibility up the view chain but not alpha, so a hidden render view at
        // alpha 0 can still pass.
        TextureView tv = findRenderTexture(container);
        if (tv == null || !tv.isAvailable() || tv.getWidth() <= 0 || tv.getHeight() <= 0 || !tv.isShown()) {
            return false;
        }
        android.graphics.SurfaceTexture st = tv.getSurfaceTexture();
        // A non-zero timestamp means at least one frame has reached the SurfaceTexture.
        return st != null && st.getTimestamp() != 0;
    }

    /** 渲染面的诊断描述。 */
    private String describeRenderTarget(ViewGroup container) {
        TextureView tv = findRenderTexture(container);
        if (tv == null) {
            return "none";
        }
        SurfaceTexture st = tv.getSurfaceTexture();
        return tv.getClass().getSimpleName() + " size=" + tv.getWidth() + "x" + tv.getHeight()
                + " avail=" + tv.isAvailable() + " shown=" + tv.isShown()
                + " frameTs=" + (st != null ? String.valueOf(st.getTimestamp()) : "none");
    }

    /** fps 为 0 时截取当前画面作为风险帧留存。 */
    private void captureRiskFrame() {
        // Does nothing while a risk frame or an overlay already exists. Example: a 1080x1920 view
        // gives a 540x960 snapshot, and a black snapshot is recycled rather than kept.
        if (riskFrame != null || frozenFrameView != null) return;
        ViewGroup view = container;
        if (view == null) return;
        try {
            TextureView tv = findTextureView(view);
            if (tv == null || tv.getWidth() <= 0) return;
            int w = Math.max(1, tv.getWidth() / 2);
            int h = Math.max(1, tv.getHeight() / 2);
            Bitmap bitmap = tv.getBitmap(w, h);
            if (bitmap == null) return;
            if (isBlackFrame(bitmap)) {
                bitmap.recycle();
                return;
            }
            riskFrame = bitmap;
            riskFrameSaved = true;
            Logger.i("PKV2-I: [SellyPlayer] 断流风险帧已留存 " + playerId);
        } catch (Throwable t) {
            Logger.w("PKV2-W: [SellyPlayer] 风险帧留存失败 " + playerId + ": " + t.getMessage());
        }
    }

    /** 在容器上覆盖冻结帧：优先用留存的风险帧，否则截取当前画面。 */
    private void showFrozenOverlay(String reason) {
        // Only one overlay can exist at a time; without a container nothing is captured.
        if (frozenFrameView != null || container == null) return;
        try {
            Bitmap bitmap = riskFrame;
            String source = bitmap != null ? "risk" : "live";
            // The risk frame is taken over here; from now on the overlay's ImageView holds the
            // bitmap.
            riskFrame = null;
            riskFrameSaved = false;
            if (bitmap == null) {
                View found = findTextureView(container);
                TextureView tv = (found instanceof TextureView) ? (TextureView) found : null;
                if (tv == null || tv.getWidth() <= 0) return;
                // A live capture is taken at full view size, unlike the half-size risk frame.
                bitmap = tv.getBitmap();
                if (bitmap == null) return;
                if (isBlackFrame(bitmap)) {
                    bitmap.recycle();
                    Logger.w("PKV2-W: [SellyPlayer] 现场帧已被清空为黑图，放弃冻结覆盖 " + playerId
                            + ", reason=" + reason);
                    return;
                }

            }

            ImageView view = new ImageView(container.getContext());
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added last and brought to the front, so it covers every render view and cover view
            // in the container.
            container.addView(view);
            view.bringToFront();
            frozenFrameView = view;
            frozenReason = reason;
            Logger.i("PKV2-I: [SellyPlayer] 冻结帧覆盖已安装 " + playerId + ", reason=" + reason + ", source=" + source);
        } catch (Throwable t) {
            Logger.w("PKV2-W: [SellyPlayer] 冻结帧覆盖安装失败 " + playerId + ": " + t.getMessage());
        }
    }

    /** 3x3 网格 9 个采样点全黑即视为黑帧。 */
    private static boolean isBlackFrame(Bitmap bitmap) {
        // Example: for a 100x100 bitmap the samples are at x and y in {25, 50, 75}. Alpha is
        // masked off, so only RGB decides, and a bitmap with zero size counts as black.
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) return true;

        for (int x = 1; x <= 3; x++) {
            for (int y = 1; y <= 3; y++) {
                int color = bitmap.getPixel(bw * x / 4, bh * y / 4);
                if ((color & 0xFFFFFF) != 0) return false;
            }
        }
        return true;
    }

    private void removeFrozenFrame(String reason) {
        View view = frozenFrameView;
        // The field and the reason are cleared even when no overlay exists, which re-enables both
        // the zero-fps freeze and capture.
        frozenFrameView = null;
        frozenReason = null;
        if (view == null) return;
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }

            Logger.i("PKV2-I: [SellyPlayer] 冻结帧覆盖已移除 " + playerId + ", reason=" + reason);
        } catch (Throwable ignored) {
        }
    }

    /** 释放留存的风险帧。 */
    private void recycleRiskFrame() {
        // The field and the flag are cleared before recycling, so the stats path will capture a
        // new risk frame the next time fps is zero.
        Bitmap bitmap = riskFrame;
        riskFrame = null;
        riskFrameSaved = false;
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }
}
