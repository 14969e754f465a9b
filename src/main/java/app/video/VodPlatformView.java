/*
 * Hosts a VodPlayer inside a Flutter platform view and drives it from a per-view MethodChannel,
 * sending playback events back over the same channel. Dart commands update mirrored settings (url,
 * playWhenReady, volume, speed, looping, scale, seek target), then create, adopt, switch or
 * release the player, while listener callbacks and a 100 ms progress loop report state back. A
 * generation counter plus the player reference gate the listener callbacks and posted tasks, so
 * events from a replaced or released player are dropped. When a playerId is given, the player is
 * also stored in a SellyVodRegistry entry, so a later view can adopt it instead of building a new
 * one. Video is drawn either into a render view inside the container or, in texture mode, into a
 * Flutter SurfaceProducer.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.privatechat.SellyBootstrap;
import app.render.RenderViewType;
import app.stream.AspectMode;
import app.stream.CompletionInfo;
import app.stream.DCPlayerError;
import app.stream.DCLiveError;
import app.stream.DCPlaybackConfig;
import app.stream.PlaybackState;
import app.stream.PlayerEventListener;
import app.stream.VideoDecodeStrategy;

import com.dc.dcsdk.VideoGeometry;
import com.dc.dcsdk.VodPlayer;
import com.dc.dcsdk.render.ScaleSupport;
import com.dc.dcsdk.widget.AspectRatioSurfaceView;
import com.dc.dcsdk.widget.AspectRatioTextureView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

public final class VodPlatformView implements PlatformView, MethodCallHandler {
    /**
     * Shared by all instances; attachTexture answers null until it has been set.
     */
    public static TextureRegistry textureRegistry;
    /**
     * Longest side, in pixels, of the preview-mask snapshot; larger textures are scaled down to
     * fit it.
     */
    private static final int PREVIEW_MASK_MAX_DIMENSION = 360;
    /**
     * Box radius and pass count for the CPU blur used below Android S; the pixel radius further
     * down is for the RenderEffect blur used from S on.
     */
    private static final int PREVIEW_MASK_FALLBACK_BLUR_RADIUS = 4;
    private static final int PREVIEW_MASK_FALLBACK_PASSES = 2;
    private static final float PREVIEW_MASK_FALLBACK_BLUR_RADIUS_PX = 14.0f;

    private final Context appContext;
    private final FrameLayout container;
    private final MethodChannel channel;
    /**
     * Main-thread handler for the progress loop, delayed clean-ups and events raised off the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by createPlayer, adoptPlayer and dispose; listeners and posted tasks capture the
     * value and are ignored once it has moved on.
     */
    private final AtomicLong generation = new AtomicLong();

    private VodPlayer player;
    private View playerView;
    private ImageView startupFrame;
    private ImageView previewMaskView;
    private Bitmap previewBitmap;
    private TextureRegistry.SurfaceProducer surfaceProducer;
    /**
     * Player the producer's surface is currently attached to; resetting it to null forces the next
     * attachProducerSurface call to rebind.
     */
    private VodPlayer boundPlayer;
    private long playerId;
    private long viewId;
    /**
     * Record shared through SellyVodRegistry under playerId; null when no playerId was given, or
     * after the dispose command hands the player back.
     */
    private SellyVodRegistry.Entry entry;
    private int textureWidth;
    private int textureHeight;
    private String url = "";
    private long positionMs;
    private boolean playWhenReady;
    private boolean muted;
    private int volume = 100;
    private float speed = 1.0f;
    private boolean looping;
    private int scaleMode;
    /**
     * Seek target still to be applied, or null for none; set by seekTo and applied or cleared once
     * the player is prepared.
     */
    private Long pendingSeekMs;
    private boolean initialized;
    /**
     * playerCreating is true from createPlayer until the prepared callback; prepared becomes true
     * only in that callback, and both reset on stop, failure or release.
     */
    private boolean playerCreating;
    private boolean prepared;
    private boolean disposed;
    /**
     * Fixed at construction: true renders into the SurfaceProducer, false into a render view
     * inside container.
     */
    private boolean textureMode;
    /**
     * Set by adoptPlayer and consumed by the next syncState.
     */
    private boolean needsSync;
    private boolean previewMaskVisible;
    /**
     * Reported in progress events; set when a seek is accepted and cleared by the seek-complete
     * and progress callbacks, stop, completion and release.
     */
    private boolean seekInFlight;
    private boolean switchingSource;
    /**
     * Last reported buffering state; null until the first report, so the first call always
     * dispatches.
     */
    private Boolean buffering;

    /**
     * Builds a transparent, clipping container that stays invisible (alpha 0) until a frame is
     * shown, and registers a channel named per viewId. Options are read first so that url and
     * playWhenReady are known before one of three paths is chosen: report INITIALIZE_FAILED, adopt
     * the registry's player when it already plays the same url, or create a new player when
     * playWhenReady is set.
     */
    public VodPlatformView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> options) {
        appContext = context.getApplicationContext();
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setClipChildren(true);
        container.setClipToPadding(true);
        container.setAlpha(0f);
        channel = new MethodChannel(messenger, "flutter_player_kit_v2/selly_vod_" + viewId);
        channel.setMethodCallHandler(this);

        applyOptions(options);
        textureMode = booleanOr(options.get("textureMode"), false);
        playerId = longOr(options.get("playerId"), 0L);
        this.viewId = viewId;
        if (playerId != 0L) {
            entry = SellyVodRegistry.obtainEntry(playerId);
            // Marks this view as the current holder of the shared entry.
            entry.attachmentId = this.viewId;
        }
        initialized = SellyBootstrap.init(
                appContext,
                stringOrEmpty(options.get("vHost")),
                stringOrEmpty(options.get("appName")),
                stringOrEmpty(options.get("proxyAddress"))
        );
        Logger.info("PKV2-I", "[SellyVod] view created viewId=" + viewId
                + ", playerId=" + playerId
                + ", entryPlayer=" + (entry != null && entry.player != null)
                + ", urlMatch=" + (entry != null && !url.isEmpty() && url.equals(entry.source))
                + ", playWhenReady=" + playWhenReady);
        if (!initialized) {
            emitError("INITIALIZE_FAILED", "Selly VOD initialization failed");
        } else if (entry != null && entry.player != null && !url.isEmpty() && url.equals(entry.source)) {
            adoptPlayer();
        } else if (playWhenReady) {
            createPlayer(positionMs);
        }
        // Starts the 100 ms progress loop in every case; dispose removes it.
        mainHandler.post(progressRunnable);
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Dispatches each Dart command by name; any throwable is logged and answered as
     * SELLY_VOD_COMMAND_FAILED rather than escaping to the channel.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        try {
            switch (call.method) {
                case "setSource": {
                Map<String, Object> args = asMap(call.arguments);
                String oldUrl = url;
                // Position is read before applyOptions so a failed in-place switch can roll back
                // to where the old source was.
                VodPlayer anchor = player;
                long currentPositionMs = anchor == null ? positionMs : Math.max(0L, anchor.getCurrentPosition());
                String nextUrl = stringOrEmpty(args.get("url"));
                // A prepared player with a non-empty new url switches source without being
                // recreated; a second switch while one is still running is refused with false and
                // leaves the options untouched.
                boolean canSwitchInPlace = anchor != null && prepared && !nextUrl.isEmpty();
                if (canSwitchInPlace && switchingSource) {
                    result.success(false);
                    return;
                }
                pendingSeekMs = null;
                applyOptions(args);
                if (canSwitchInPlace) {
                    // The result is answered later, from finishSourceSwitch.
                    switchSourceInPlace(anchor, oldUrl, currentPositionMs, result);
                    return;
                }
                // Otherwise the player is rebuilt from the new options, or released when playback
                // is not wanted yet.
                if (playWhenReady) {
                    createPlayer(positionMs);
                } else {
                    releasePlayer();
                }
                result.success(true);
                return;
                }
                case "syncState":
                    syncState(asMap(call.arguments));
                    result.success(null);
                    return;
                case "attachTexture": {
                    if (textureRegistry == null) {
                        result.success(null);
                        return;
                    }
                    textureWidth = Math.max(1, intOr(call.argument("width"), textureWidth));
                    textureHeight = Math.max(1, intOr(call.argument("height"), textureHeight));
                    // The producer is created once per view; both callbacks clear boundPlayer so a
                    // new surface is always attached again.
                    if (surfaceProducer == null) {
                        surfaceProducer = textureRegistry.createSurfaceProducer();
                        surfaceProducer.setCallback(new TextureRegistry.SurfaceProducer.Callback() {
                            @Override
                            public void onSurfaceAvailable() {
                                boundPlayer = null;
                                attachProducerSurface(player);
                            }

                            @Override
                            public void onSurfaceCleanup() {
                                VodPlayer current = player;
                                if (current != null) {
                                    current.detachRender();
                                }
                                boundPlayer = null;
                            }
                        });
                    }
                    // Width and height are kept at least 1; missing arguments keep the previous
                    // size. Repeated calls reuse the producer, resize it and answer the same id.
                    surfaceProducer.setSize(textureWidth, textureHeight);
                    attachProducerSurface(player);
                    Logger.info("PKV2-I", "[SellyVod] texture attached id=" + surfaceProducer.id()
                            + ", player=" + playerId);
                    result.success(surfaceProducer.id());
                    return;
                }
                case "play":
                    playCommand();
                    result.success(null);
                    return;
                case "pause":
                    playWhenReady = false;
                    if (player != null && prepared) {
                        player.pause();
                    }
                    result.success(null);
                    return;
                case "seekTo":
                    // Negative targets become 0. Without a player, or with one that is neither
                    // prepared nor being created, a new player is built at the target.
                    positionMs = Math.max(0L, longOr(call.argument("positionMs"), 0L));
                    pendingSeekMs = positionMs;
                    if (player == null || (!prepared && !playerCreating)) {
                        createPlayer(positionMs);
                    }
                    if (player == null) {
                        result.success(false);
                    } else {
                        // Before prepare the seek only sits in pendingSeekMs and counts as
                        // accepted, since the prepared callback applies it; once prepared, the
                        // answer is whatever the player's seekTo returns.
                        boolean accepted = !prepared || seekPlayer(player, positionMs);
                        result.success(accepted);
                    }
                    return;
                case "setVolume":
                    // The level is clamped to 0..100 (150 becomes 100, -5 becomes 0); a level of 0
                    // also mutes, and any higher level unmutes.
                    volume = clampPercent(intOr(call.argument("volume"), volume));
                    muted = volume <= 0;
                    if (player != null) {
                        applyVolume(player);
                    }
                    result.success(true);
                    return;
                case "setMuted":
                    muted = booleanOr(call.argument("muted"), muted);
                    if (player != null) {
                        player.setMuted(muted);
                    }
                    result.success(null);
                    return;
                case "setSpeed": {
                    float nextSpeed = floatOr(call.argument("speed"), speed);
                    // Speeds outside 0.5..3.0 are refused without touching state. Without a player
                    // the value is only stored and pushed when one is created; a rejection from
                    // the player keeps the old speed.
                    if (nextSpeed < 0.5f || nextSpeed > 3.0f) {
                        result.success(false);
                        return;
                    }
                    DCPlayerError error = player == null ? null : player.setSpeed(nextSpeed);
                    if (error != null) {
                        Logger.warn("PKV2-W: [SellyVod] set speed rejected: "
                                + error.getCode() + " " + error.getMessage());
                        result.success(false);
                        return;
                    }
                    speed = nextSpeed;
                    result.success(true);
                    return;
                }
                case "setLooping":
                    looping = booleanOr(call.argument("looping"), looping);
                    if (player != null) {
                        player.setLooping(looping);
                    }
                    result.success(null);
                    return;
                case "setScaleMode":
                    scaleMode = intOr(call.argument("scaleMode"), scaleMode);
                    // Only render-view mode reacts, because scheduleScale does nothing in texture
                    // mode.
                    scheduleScale("command");
                    result.success(null);
                    return;
                case "setPreviewMaskVisible":
                    setPreviewMaskVisible(booleanOr(call.argument("visible"), previewMaskVisible));
                    result.success(true);
                    return;
                // Stops without releasing: the player is kept but treated as unprepared and idle,
                // so the next play or seek goes through createPlayer and builds a new one.
                case "stop":
                    playWhenReady = false;
                    pendingSeekMs = null;
                    seekInFlight = false;
                    if (player != null) {
                        player.stop();
                    }
                    playerCreating = false;
                    prepared = false;
                    if (entry != null) {
                        entry.prepared = false;
                    }
                    result.success(null);
                    return;
                case "getCurrentPosition":
                    // Falls back to the last known position when no player exists.
                    result.success(player == null ? positionMs : player.getCurrentPosition());
                    return;
                case "getDuration":
                    result.success(player == null ? 0L : player.getDuration());
                    return;
                case "dispose":
                    // Pauses and detaches first. With a registry entry, the view lets go of the
                    // player and asks the registry to destroy it 400 ms later; dispose() then runs
                    // with player already null, so releasePlayer only clears the views.
                    if (player != null) {
                        player.pause();
                    }
                    if (textureMode && player != null) {
                        player.detachRender();
                    }
                    if (entry != null) {
                        long id = playerId;
                        SellyVodRegistry.detachView(id, viewId);
                        entry = null;
                        player = null;
                        mainHandler.postDelayed(() -> SellyVodRegistry.destroyPlayer(id), 400L);
                    }
                    releaseTextureEntry();
                    dispose();
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (Throwable error) {
            Logger.error("PKV2-E: [SellyVod] command failed: " + call.method, error);
            result.error("SELLY_VOD_COMMAND_FAILED", error.getMessage(), null);
        }
    }

    /**
     * Runs once; later calls return at once. Bumping generation and removing the progress task
     * stop callbacks and queued work from touching the view. With a registry entry the player is
     * only detached and left alive for another view; otherwise it is released.
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        Logger.info("PKV2-I", "[SellyVod] view disposed viewId=" + viewId + ", playerId=" + playerId);
        generation.incrementAndGet();
        mainHandler.removeCallbacks(progressRunnable);
        channel.setMethodCallHandler(null);
        if (textureMode) {
            VodPlayer current = player;
            if (current != null) {
                current.detachRender();
            }
            releaseTextureEntry();
        }
        if (entry != null) {
            SellyVodRegistry.detachView(playerId, viewId);
            switchingSource = false;
            releasePreviewMask();
            player = null;
            playerView = null;
            container.removeAllViews();
            return;
        }
        releasePlayer();
    }

    /**
     * Takes over the player stored in the entry, which the constructor has checked is non-null. A
     * bitmap of the old TextureView is grabbed before detachRender and shown as a still frame over
     * the new render view. The listener is bound to a fresh generation, the stored settings and
     * geometry are pushed again, and prepared is re-sent when the entry says the player was
     * already prepared.
     */
    private void adoptPlayer() {
        SellyVodRegistry.Entry record = entry;
        VodPlayer adopted = record.player;
        final long currentGeneration = generation.incrementAndGet();
        player = adopted;
        playerCreating = false;
        prepared = record.prepared;
        needsSync = true;
        Bitmap initialFrame = null;
        View existingView = record.view;
        // getBitmap only works while the surface texture is available; a failure just leaves no
        // startup frame.
        if (existingView instanceof TextureView && ((TextureView) existingView).isAvailable()) {
            try {
                initialFrame = ((TextureView) existingView).getBitmap();
            } catch (Throwable ignored) {
            }
        }
        adopted.setListener(createPlayerListener(adopted, currentGeneration));
        adopted.detachRender();

        container.removeAllViews();
        // The entry now points at the new view, so the next adopter can snapshot it in turn.
        playerView = adopted.createRenderView(container, RenderViewType.TEXTURE_VIEW);
        record.view = playerView;
        applyScalePolicy(playerView);
        if (initialFrame != null) {
            showStartupFrame(initialFrame);
        }
        applyPlayerSettings(adopted);

        VideoGeometry geometry = adopted.getVideoGeometry();
        // Geometry with a zero display size is skipped, so no size event goes out until the player
        // reports one.
        if (geometry != null && geometry.getDisplayWidth() > 0 && geometry.getDisplayHeight() > 0) {
            if (playerView instanceof AspectRatioTextureView) {
                ((AspectRatioTextureView) playerView).setFrameAndRotation(
                        geometry.getVideoWidth(),
                        geometry.getVideoHeight(),
                        geometry.getDisplayWidth(),
                        geometry.getDisplayHeight(),
                        geometry.getRotation()
                );
            }
            Map<String, Object> size = new HashMap<>();
            size.put("width", geometry.getDisplayWidth());
            size.put("height", geometry.getDisplayHeight());
            size.put("videoWidth", geometry.getVideoWidth());
            size.put("videoHeight", geometry.getVideoHeight());
            size.put("rotation", geometry.getRotation());
            dispatchEvent("videoSizeChanged", size);
        }
        scheduleScale("adopt");

        if (prepared) {
            Map<String, Object> ready = new HashMap<>();
            ready.put("durationMs", Math.max(0L, adopted.getDuration()));
            dispatchEvent("prepared", ready);
        }
        Logger.info("PKV2-I", "[SellyVod] 重挂载复用播放器 player=" + playerId
                + ", attachment=" + viewId + ", prepared=" + prepared);
    }

    /**
     * Applies a full options snapshot from Dart. A new non-empty url rebuilds or releases the
     * player; with no player, one is created only when playback or a seek is wanted. During an
     * in-place switch only settings and scale are refreshed. Otherwise a seek may be issued, and
     * then play or pause follows playWhenReady.
     */
    private void syncState(Map<String, Object> options) {
        String nextUrl = stringOrEmpty(options.get("url"));
        boolean sourceChanged = !nextUrl.isEmpty() && !nextUrl.equals(url);
        applyOptions(options);
        if (sourceChanged) {
            if (playWhenReady) {
                createPlayer(positionMs);
            } else {
                releasePlayer();
            }
            return;
        }
        VodPlayer current = player;
        if (current == null) {
            if (playWhenReady || pendingSeekMs != null) {
                createPlayer(positionMs);
            }
            return;
        }
        if (switchingSource) {
            applyPlayerSettings(current);
            scheduleScale("sourceSwitch");
            return;
        }
        applyPlayerSettings(current);
        scheduleScale("sync");

        // 刚复用的播放器在没有显式 seek 时不重复跳转
        boolean adoptedWithoutSeek = needsSync && pendingSeekMs == null;
        needsSync = false;
        // Example: prepared, pendingSeekMs null, playWhenReady true and positionMs 5000 seeks to
        // 5000, but the same state right after adoption seeks nowhere.
        if (prepared && !adoptedWithoutSeek && (pendingSeekMs != null || (playWhenReady && positionMs > 0))) {
            long targetPosition = pendingSeekMs != null ? pendingSeekMs : positionMs;
            seekPlayer(current, targetPosition);
        }

        if (playWhenReady) {
            if (prepared) {
                current.play();
            } else if (!playerCreating) {
                createPlayer(positionMs);
            }
        } else if (prepared) {
            current.pause();
        }
    }

    /**
     * seekInFlight is raised only when the player accepts the seek.
     */
    private boolean seekPlayer(VodPlayer target, long targetPositionMs) {
        boolean accepted = target.seekTo(targetPositionMs);
        if (accepted) {
            seekInFlight = true;
        }
        return accepted;
    }

    /**
     * Each handler first checks that target is still the view's player and scope the current
     * generation. The notes below give what each handler's body does and which Dart event it
     * sends.
     */
    private PlayerEventListener createPlayerListener(final VodPlayer target, final long scope) {
        return new PlayerEventListener() {
            @Override
            public void onStateChanged(int bufferPercent) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                long durationMs = Math.max(0L, target.getDuration());
                int percent = clampPercent(bufferPercent);
                // Buffered time is derived from the percent: a 60000 ms duration at 25 percent
                // gives 15000 ms, and an unknown duration of 0 gives 0.
                long bufferedMs = durationMs > 0 ? durationMs * percent / 100L : 0L;
                Map<String, Object> buffer = new HashMap<>();
                buffer.put("percent", percent);
                buffer.put("bufferedMs", bufferedMs);
                dispatchEvent("bufferingUpdate", buffer);
            }

            // Acts as seek completion: clears the seek state, records the reported position and
            // sends seekComplete, with error code and message when present. Playback resumes only
            // after an error-free result, when playWhenReady is set and the player is not playing.
            @Override
            public void onError(long positionMs, DCPlayerError error) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                seekInFlight = false;
                VodPlatformView.this.positionMs = Math.max(0L, positionMs);
                pendingSeekMs = null;
                Map<String, Object> complete = new HashMap<>();
                complete.put("positionMs", VodPlatformView.this.positionMs);
                if (error != null) {
                    complete.put("errorCode", error.getCode());
                    complete.put("errorMessage", error.getMessage());
                }
                dispatchEvent("seekComplete", complete);
                if (error != null) {
                    return;
                }
                if (playWhenReady && !target.isPlaying()) {
                    target.play();
                }
            }

            // Records the position, clears seekInFlight and sends playbackLooped with the loop
            // count.
            @Override
            public void onProgress(long loopCount, long positionMs) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                VodPlatformView.this.positionMs = Math.max(0L, positionMs);
                seekInFlight = false;
                Map<String, Object> progress = new HashMap<>();
                progress.put("loopCount", loopCount);
                progress.put("positionMs", VodPlatformView.this.positionMs);
                dispatchEvent("playbackLooped", progress);
            }

            @Override
            public void onLoadingChanged(boolean loading) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                setBuffering(loading);
            }

            // Treated as fatal: the player is marked unprepared here and in the entry, and an
            // error event carries the numeric code plus the cause's class name and message when a
            // cause exists.
            @Override
            public void onMetadata(DCLiveError error) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                playerCreating = false;
                prepared = false;
                if (entry != null) {
                    entry.prepared = false;
                }
                Map<String, Object> extra = new HashMap<>();
                extra.put("numericCode", error.getNumericCode());
                Throwable cause = error.getCause();
                if (cause != null) {
                    extra.put("underlyingDomain", cause.getClass().getName());
                    extra.put("underlyingMessage", String.valueOf(cause.getMessage()));
                }
                emitErrorWithDetails(error.getCode(), error.getMessage(), extra);
            }

            // Forwards each state as stateChanged with a lower-case name and the enum name; Failed
            // also marks the player unprepared.
            @Override
            public void onSubtitle(PlaybackState state) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                if (state == PlaybackState.Failed) {
                    playerCreating = false;
                    prepared = false;
                    if (entry != null) {
                        entry.prepared = false;
                    }
                }
                Map<String, Object> payload = new HashMap<>();
                payload.put("state", stateToString(state));
                payload.put("rawState", state.name());
                dispatchEvent("stateChanged", payload);
            }

            // Applies the scale and, on the render thread, makes the container visible and sends
            // firstVideoFrame.
            @Override
            public void onBuffering() {
                if (!isCurrent(target, scope)) {
                    return;
                }
                scheduleScale("firstFrame");
                postToRenderThread(() -> revealFirstFrame(target, scope));
            }

            @Override
            public void onVideoSizeChanged(int videoWidth, int videoHeight, int rotation,
                                           int displayWidth, int displayHeight) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                Map<String, Object> size = new HashMap<>();
                size.put("width", displayWidth);
                size.put("height", displayHeight);
                size.put("videoWidth", videoWidth);
                size.put("videoHeight", videoHeight);
                size.put("rotation", rotation);
                dispatchEvent("videoSizeChanged", size);
                if (textureMode) {
                    // In texture mode the producer follows the display size, on the main thread.
                    mainHandler.post(() -> resizeSurfaceIfNeeded(target, scope, displayWidth, displayHeight));
                } else {
                    scheduleScale("videoSize");
                }
            }

            // Only sends firstAudioFrame.
            @Override
            public void onPrepared() {
                if (!isCurrent(target, scope)) {
                    return;
                }
                dispatchEvent("firstAudioFrame", new HashMap<>());
            }

            // Sends videoFramePresented and, on the render thread, reveals the container and
            // removes the startup frame.
            @Override
            public void onReleased() {
                if (!isCurrent(target, scope)) {
                    return;
                }
                postToRenderThread(() -> revealPresentedFrame(target, scope));
                dispatchEvent("videoFramePresented", new HashMap<>());
            }

            // Marks the player prepared and sends prepared with the duration, then settles any
            // seek: a pending seek to 0 is reported done without seeking; any other pending seek,
            // or a saved position with playWhenReady, is issued; play follows when playWhenReady
            // is set.
            @Override
            public void onBufferingStarted(long durationMs) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                playerCreating = false;
                prepared = true;
                if (entry != null) {
                    entry.prepared = true;
                }
                Map<String, Object> ready = new HashMap<>();
                ready.put("durationMs", Math.max(0L, durationMs));
                dispatchEvent("prepared", ready);
                if (!resolvePendingSeekZero(target)
                        && (pendingSeekMs != null || (playWhenReady && positionMs > 0))) {
                    long targetPosition = pendingSeekMs != null ? pendingSeekMs : positionMs;
                    seekPlayer(target, targetPosition);
                    if (playWhenReady) {
                        target.play();
                    }
                } else if (playWhenReady) {
                    target.play();
                }
            }

            // Clears the seek state, sends completion with reason, position and duration, then
            // drops playWhenReady.
            @Override
            public void onCompletion(CompletionInfo info) {
                if (!isCurrent(target, scope)) {
                    return;
                }
                pendingSeekMs = null;
                seekInFlight = false;
                Map<String, Object> complete = new HashMap<>();
                complete.put("reason", info.getReason().name());
                complete.put("positionMs", info.getPositionMs());
                complete.put("durationMs", info.getDurationMs());
                dispatchEvent("completion", complete);
                playWhenReady = false;
            }

            private void revealFirstFrame(VodPlayer ready, long expectedGeneration) {
                // Checked again because the task runs later and the player may have been replaced
                // in the meantime.
                if (!isCurrent(ready, expectedGeneration)) {
                    return;
                }
                container.setAlpha(1f);
                Logger.debug("PKV2-D: [SellyVod] first frame revealed");
                dispatchEvent("firstVideoFrame", new HashMap<>());
                // A requested mask can only be captured once a frame exists, so it is installed
                // here.
                if (previewMaskVisible) {
                    installPreviewMask();
                }
            }

            private void revealPresentedFrame(VodPlayer presented, long expectedGeneration) {
                if (!isCurrent(presented, expectedGeneration)) {
                    return;
                }
                // The still frame from adoptPlayer is removed once the new view shows a real
                // frame.
                if (container.getAlpha() < 1f) {
                    container.setAlpha(1f);
                    Logger.debug("PKV2-D: [SellyVod] frame presented, container revealed");
                }
                clearStartupFrame();
                if (previewMaskVisible) {
                    installPreviewMask();
                }
            }

            private void resizeSurfaceIfNeeded(VodPlayer ready, long expectedGeneration,
                                               int displayWidth, int displayHeight) {
                // A missing producer and zero or negative sizes are ignored.
                if (!isCurrent(ready, expectedGeneration) || surfaceProducer == null
                        || displayWidth <= 0 || displayHeight <= 0) {
                    return;
                }
                if (surfaceProducer.getWidth() != displayWidth
                        || surfaceProducer.getHeight() != displayHeight) {
                    surfaceProducer.setSize(displayWidth, displayHeight);
                    // 尺寸变化后重新绑定 Surface。
                    boundPlayer = null;
                    attachProducerSurface(ready);
                }
            }
        };
    }

    // 回调只对当前播放器且代次未变时生效
    private boolean isCurrent(VodPlayer candidate, long expectedGeneration) {
        return !disposed && player == candidate && generation.get() == expectedGeneration;
    }

    /**
     * Texture mode posts to the main handler; otherwise View.post is used, which holds the task
     * until the container is attached.
     */
    private void postToRenderThread(Runnable action) {
        if (textureMode) {
            mainHandler.post(action);
        } else {
            container.post(action);
        }
    }

    /**
     * A fresh prepare already starts at 0, so a pending seek to 0 is answered with seekComplete
     * (resolvedBy freshPrepare) without calling seekTo. Returns false for any other target, for no
     * pending seek, or for a stale player.
     */
    private boolean resolvePendingSeekZero(VodPlayer target) {
        if (target != player || pendingSeekMs == null || pendingSeekMs != 0L) {
            return false;
        }
        positionMs = 0L;
        pendingSeekMs = null;
        Map<String, Object> data = new HashMap<>();
        data.put("positionMs", 0L);
        data.put("resolvedBy", "freshPrepare");
        dispatchEvent("seekComplete", data);
        Logger.debug("PKV2-D: [SellyVod] explicit seek(0) resolved by fresh prepare");
        return true;
    }

    private void setBuffering(boolean value) {
        if (buffering != null && buffering == value) {
            return;
        }
        buffering = value;
        Map<String, Object> payload = new HashMap<>();
        payload.put("buffering", value);
        dispatchEvent("bufferingStateChanged", payload);
    }

    /**
     * Pushes the stored volume, mute, looping and speed onto a player; a rejected speed is only
     * logged and the stored value is kept.
     */
    private void applyPlayerSettings(VodPlayer target) {
        applyVolume(target);
        target.setLooping(looping);
        DCPlayerError error = target.setSpeed(speed);
        if (error != null) {
            Logger.warn("PKV2-W: [SellyVod] restore speed rejected: "
                    + error.getCode() + " " + error.getMessage());
        }
    }

    private void applyVolume(VodPlayer target) {
        // Stored as a percent and passed as a fraction: 50 becomes 0.5f.
        target.setVolume(volume / 100f);
        target.setMuted(muted);
    }

    /**
     * Deferred through container.post; texture mode skips scaling altogether.
     */
    private void scheduleScale(String reason) {
        if (textureMode) {
            return;
        }
        container.post(() -> applyScale(reason));
    }

    private void applyScale(String reason) {
        VodPlayer current = player;
        if (disposed || current == null) {
            return;
        }
        // scaleMode 1 or 2 maps to ASPECT_FILL, and anything else, including 0 and unknown values,
        // maps to ASPECT_FIT. A player already at NONE counts as fitting, so FIT is not forced on
        // it.
        AspectMode mode = scaleMode == 1 || scaleMode == 2
                ? AspectMode.ASPECT_FILL
                : AspectMode.ASPECT_FIT;
        AspectMode currentAspect = current.getAspectMode();
        if (currentAspect == mode
                || (mode == AspectMode.ASPECT_FIT && currentAspect == AspectMode.NONE)) {
            return;
        }
        current.setAspectMode(mode);
        Logger.debug("PKV2-D: [SellyVod] scale applied reason=" + reason
                + ", mode=" + scaleMode + ", sdkMode=" + mode);
    }

    private void applyScalePolicy(View target) {
        if (target == null) {
            return;
        }
        // SDK 视图统一使用 FIT 缩放策略
        ScaleSupport.ScaleMode sdkMode = ScaleSupport.ScaleMode.FIT;
        ScaleSupport.ScalePolicy.ModePolicy policy = new ScaleSupport.ScalePolicy.ModePolicy(sdkMode);
        // Only the two aspect-ratio view types take a policy; any other view is left as it is.
        if (target instanceof AspectRatioTextureView) {
            ((AspectRatioTextureView) target).setScalePolicy(policy);
        } else if (target instanceof AspectRatioSurfaceView) {
            ((AspectRatioSurfaceView) target).setScalePolicy(policy);
        }
    }

    /**
     * Builds a fresh player for url. An empty url raises INVALID_URL, and a disposed or
     * uninitialized view does nothing else. The generation moves before the old player is
     * released, so its late callbacks fail isCurrent. Autoplay is off, and play comes from the
     * prepared handler. A throw during creation or setup resets the flags and raises
     * CREATE_FAILED.
     */
    private void createPlayer(long requestedPositionMs) {
        if (disposed || !initialized || url.isEmpty()) {
            if (url.isEmpty()) {
                emitError("INVALID_URL", "Selly VOD URL is empty");
            }
            return;
        }
        final long currentGeneration = generation.incrementAndGet();
        releasePlayer();
        positionMs = Math.max(0L, requestedPositionMs);
        playerCreating = true;
        prepared = false;
        try {
            VodPlayer created = VodPlayer.Companion.create(appContext, url, buildPlayerConfig());
            player = created;
            // The shared entry now describes this player as unprepared and held by this view.
            if (entry != null) {
                entry.player = created;
                entry.source = url;
                entry.prepared = false;
                entry.attachmentId = viewId;
            }
            created.setAutoPlay(false);
            applyPlayerSettings(created);
            created.setListener(createPlayerListener(created, currentGeneration));
            // Binds the producer surface if attachTexture has already made one; otherwise
            // attachTexture binds it later.
            if (textureMode) {
                attachProducerSurface(created);
            } else {
                container.removeAllViews();
                playerView = created.createRenderView(container, RenderViewType.TEXTURE_VIEW);
                if (entry != null) {
                    entry.view = playerView;
                }
                applyScalePolicy(playerView);
            }
            created.prepare();
            if (!textureMode) {
                scheduleScale("attach");
            }
        } catch (Throwable error) {
            playerCreating = false;
            prepared = false;
            Logger.error("PKV2-E: [SellyVod] create failed", error);
            emitError("CREATE_FAILED", error.getMessage());
        }
    }

    /**
     * Carries the current looping flag and AUTO decoding into the config.
     */
    private DCPlaybackConfig buildPlayerConfig() {
        return new DCPlaybackConfig(
                VideoDecodeStrategy.AUTO,
                looping,
                10_000L,
                30_000L,
                null
        );
    }

    /** 将 producer 的 Surface 绑定到播放器，已绑定同一播放器时跳过。 */
    private void attachProducerSurface(VodPlayer target) {
        if (target == null || surfaceProducer == null || disposed) {
            return;
        }
        Surface surface = surfaceProducer.getSurface();
        // A missing or invalid surface is skipped; the producer's onSurfaceAvailable callback
        // retries with the current player.
        if (surface == null || !surface.isValid() || boundPlayer == target) {
            return;
        }
        target.attachSurface(
                surface,
                Math.max(1, surfaceProducer.getWidth()),
                Math.max(1, surfaceProducer.getHeight())
        );
        boundPlayer = target;
    }

    /**
     * Hiding removes the mask at once; showing is posted, so the capture runs on the render thread
     * after queued work.
     */
    private void setPreviewMaskVisible(boolean visible) {
        previewMaskVisible = visible;
        if (!visible) {
            releasePreviewMask();
            return;
        }
        postToRenderThread(this::reinstallPreviewMask);
    }

    private void reinstallPreviewMask() {
        if (disposed || !previewMaskVisible) {
            return;
        }
        installPreviewMask();
    }

    /**
     * Captures the current frame from the first TextureView under container, scales it down, blurs
     * it and lays it over the video as a full-size ImageView. Returns false when the mask is no
     * longer wanted, there is no player or TextureView, or the texture has no content or size.
     */
    private boolean installPreviewMask() {
        if (disposed || !previewMaskVisible) {
            return false;
        }
        VodPlayer current = player;
        if (current == null) {
            Logger.warn("PKV2-W: [SellyVod] preview mask skipped: player not created");
            return false;
        }
        View source = findTextureView(container);
        if (!(source instanceof TextureView)) {
            Logger.warn("PKV2-W: [SellyVod] preview mask skipped: TextureView unavailable");
            return false;
        }

        TextureView textureView = (TextureView) source;
        int sourceWidth = textureView.getWidth();
        int sourceHeight = textureView.getHeight();
        if (!textureView.isAvailable() || sourceWidth <= 0 || sourceHeight <= 0) {
            Logger.warn("PKV2-W: [SellyVod] preview mask skipped: texture not ready");
            return false;
        }

        int maxDimension = Math.max(sourceWidth, sourceHeight);
        // Example: a 1280x720 texture gives scale 360/1280 = 0.28125 and a 360x203 snapshot, while
        // a 300x200 texture keeps scale 1.
        float scale = maxDimension > PREVIEW_MASK_MAX_DIMENSION
                ? (float) PREVIEW_MASK_MAX_DIMENSION / maxDimension
                : 1f;
        int width = Math.max(1, Math.round(sourceWidth * scale));
        int height = Math.max(1, Math.round(sourceHeight * scale));

        Bitmap snapshot = textureView.getBitmap(width, height);
        if (snapshot == null) {
            Logger.warn("PKV2-W: [SellyVod] preview mask skipped: snapshot failed");
            return false;
        }
        // Rechecked after the capture; if the mask was turned off in the meantime, the snapshot is
        // discarded.
        if (!previewMaskVisible || disposed) {
            snapshot.recycle();
            return false;
        }
        // Any older mask is removed first, so at most one is attached.
        releasePreviewMask();
        // Below Android S the snapshot is blurred on the CPU in place; from S on it stays sharp
        // and a RenderEffect on the ImageView blurs it.
        Bitmap bitmap = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                ? blurBitmap(
                        snapshot,
                        PREVIEW_MASK_FALLBACK_BLUR_RADIUS,
                        PREVIEW_MASK_FALLBACK_PASSES)
                : snapshot;

        ImageView mask = new ImageView(container.getContext());
        mask.setScaleType(ImageView.ScaleType.FIT_XY);
        mask.setImageBitmap(bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mask.setRenderEffect(RenderEffect.createBlurEffect(
                    PREVIEW_MASK_FALLBACK_BLUR_RADIUS_PX,
                    PREVIEW_MASK_FALLBACK_BLUR_RADIUS_PX,
                    Shader.TileMode.CLAMP
            ));
        }
        mask.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.addView(mask);
        // Placed above the render view and any startup frame.
        mask.bringToFront();
        previewMaskView = mask;
        previewBitmap = bitmap;
        Logger.debug("PKV2-D: [SellyVod] preview mask frame installed size=" + width + "x" + height);
        return true;
    }

    /**
     * Depth-first search returning the first TextureView in child order, or null.
     */
    private static View findTextureView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextureView) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findTextureView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Separable box blur: each pass averages rows into temporary, then columns back into input,
     * and the result is written into source, which is returned. A width or height of 1 or less, or
     * a zero radius or pass count, returns source untouched.
     */
    private static Bitmap blurBitmap(Bitmap source, int radius, int passes) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 1 || height <= 1 || radius <= 0 || passes <= 0) {
            return source;
        }
        int[] input = new int[width * height];
        int[] temporary = new int[width * height];
        source.getPixels(input, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < passes; pass++) {
            blurHorizontal(input, temporary, width, height, radius);
            blurVertical(temporary, input, width, height, radius);
        }
        source.setPixels(input, 0, width, 0, 0, width, height);
        return source;
    }

    /**
     * Each output pixel averages every ARGB channel over the pixels within radius in its row, with
     * the window clipped at the row ends.
     */
    private static void blurHorizontal(
            int[] input,
            int[] output,
            int width,
            int height,
            int radius) {
        for (int y = 0; y < height; y += 1) {
            int row = y * width;
            for (int x = 0; x < width; x += 1) {
                // With radius 4, x=10 averages the 9 pixels 6..14, while x=0 averages only the 5
                // pixels 0..4.
                int start = Math.max(0, x - radius);
                int end = Math.min(width - 1, x + radius);
                long alpha = 0;
                long red = 0;
                long green = 0;
                long blue = 0;
                for (int index = start; index <= end; index += 1) {
                    int pixel = input[row + index];
                    alpha += (pixel >>> 24) & 0xff;
                    red += (pixel >>> 16) & 0xff;
                    green += (pixel >>> 8) & 0xff;
                    blue += pixel & 0xff;
                }
                long count = end - start + 1;
                // Integer division truncates each channel; each average stays within 0..255, so
                // shifting it back does not spill into the next channel.
                output[row + x] = ((int) (alpha / count) << 24)
                        | ((int) (red / count) << 16)
                        | ((int) (green / count) << 8)
                        | (int) (blue / count);
            }
        }
    }

    /**
     * Same averaging as blurHorizontal, run down each column; index * width + x steps one row at a
     * time.
     */
    private static void blurVertical(
            int[] input,
            int[] output,
            int width,
            int height,
            int radius) {
        for (int x = 0; x < width; x += 1) {
            for (int y = 0; y < height; y += 1) {
                int start = Math.max(0, y - radius);
                int end = Math.min(height - 1, y + radius);
                long alpha = 0;
                long red = 0;
                long green = 0;
                long blue = 0;
                for (int index = start; index <= end; index += 1) {
                    int pixel = input[index * width + x];
                    alpha += (pixel >>> 24) & 0xff;
                    red += (pixel >>> 16) & 0xff;
                    green += (pixel >>> 8) & 0xff;
                    blue += pixel & 0xff;
                }
                long count = end - start + 1;
                output[y * width + x] = ((int) (alpha / count) << 24)
                        | ((int) (red / count) << 16)
                        | ((int) (green / count) << 8)
                        | (int) (blue / count);
            }
        }
    }

    /**
     * Fields are cleared before removal, so a repeat call finds nothing; the bitmap is recycled
     * only if it is not recycled already.
     */
    private void releasePreviewMask() {
        ImageView mask = previewMaskView;
        previewMaskView = null;
        if (mask != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mask.setRenderEffect(null);
            }
            mask.setImageDrawable(null);
            container.removeView(mask);
        }
        Bitmap bitmap = previewBitmap;
        previewBitmap = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The producer is released through its TextureEntry type, and errors on release are ignored;
     * boundPlayer is cleared since no surface remains.
     */
    private void releaseTextureEntry() {
        TextureRegistry.TextureEntry producer = surfaceProducer;
        surfaceProducer = null;
        boundPlayer = null;
        if (producer != null) {
            try {
                producer.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Shows a still bitmap over the video and reveals the container at once, so an adopted player
     * has a picture before its first new frame. scaleMode 1 crops to fill and any other value
     * fits. The frame is removed after 2000 ms unless a presented frame clears it first.
     */
    private void showStartupFrame(Bitmap bitmap) {
        clearStartupFrame();
        ImageView frame = new ImageView(container.getContext());
        frame.setScaleType(scaleMode == 1
                ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER);
        frame.setImageBitmap(bitmap);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.addView(frame);
        startupFrame = frame;
        container.setAlpha(1f);
        mainHandler.postDelayed(this::clearStartupFrame, 2000L);
    }

    private void clearStartupFrame() {
        ImageView frame = startupFrame;
        startupFrame = null;
        // The parent check covers a frame already taken out by removeAllViews.
        if (frame != null && frame.getParent() == container) {
            container.removeView(frame);
        }
    }

    /**
     * Records the wish to play even when not initialized. A missing or idle player is rebuilt at
     * positionMs, a player still being created plays from the prepared handler, and a prepared
     * player plays at once without issuing the pending seek again.
     */
    private void playCommand() {
        playWhenReady = true;
        if (!initialized) {
            return;
        }
        if (player == null || (!prepared && !playerCreating)) {
            createPlayer(positionMs);
            return;
        }
        if (prepared) {
            if (pendingSeekMs != null) {
                Logger.debug("PKV2-D: [SellyVod] resume without repeating seek targetMs=" + pendingSeekMs);
            }
            player.play();
        }
    }

    /**
     * Drops and releases the current player, resets every player flag, hides the container and
     * clears its children. The entry is reset only if it still holds this player. The mask request
     * is cancelled as well, so the next player starts without a mask.
     */
    private void releasePlayer() {
        switchingSource = false;
        previewMaskVisible = false;
        releasePreviewMask();
        VodPlayer old = player;
        player = null;
        playerView = null;
        seekInFlight = false;
        playerCreating = false;
        prepared = false;
        container.setAlpha(0f);
        if (entry != null && entry.player == old) {
            entry.player = null;
            entry.prepared = false;
            entry.source = "";
        }
        if (old != null) {
            // 先摘除监听，再释放旧播放器
            old.setListener(null);
            old.detachRender();
            old.release();
        }
        // A surface bound to the released player has to be rebound to the next one.
        if (boundPlayer == old) {
            boundPlayer = null;
        }
        container.removeAllViews();
    }

    /** 在同一播放器上切换 URL，失败时回滚到旧地址与位置。 */
    private void switchSourceInPlace(final VodPlayer target, String rollbackUrl,
                                     final long rollbackPositionMs,
                                     final Result result) {
        switchingSource = true;
        // The generation is read, not bumped, so the current listener keeps working during the
        // switch; only a create, adopt or dispose in between makes the outcome stale.
        final long currentGeneration = generation.get();
        // url and positionMs already hold the new values, because setSource applied the options
        // first.
        final String nextSource = url;
        final long targetPositionMs = positionMs;
        Logger.debug("PKV2-D: [SellyVod] switch source in place positionMs="
                + targetPositionMs);
        // The completion is forwarded through the main handler before any state is touched.
        target.switchSource(nextSource, targetPositionMs, error -> {
            postSourceSwitchResult(target, currentGeneration, result, rollbackUrl,
                    rollbackPositionMs, error);
            return kotlin.Unit.INSTANCE;
        });
    }

    private void postSourceSwitchResult(final VodPlayer target,
                                        final long expectedGeneration,
                                        final Result result,
                                        final String rollbackUrl,
                                        final long rollbackPositionMs,
                                        final DCPlayerError error) {
        mainHandler.post(() -> finishSourceSwitch(
                target, expectedGeneration, result, error, rollbackUrl, rollbackPositionMs));
    }

    /**
     * Always clears switchingSource and answers the pending setSource result. A stale switch
     * answers false. A failed one restores the old url and keeps the later of the two positions,
     * so a rollback of 12000 with the player at 11800 keeps 12000. A successful one records the
     * new position and source, restores settings and matches playWhenReady.
     */
    private void finishSourceSwitch(VodPlayer target, long expectedGeneration, Result result,
                                    DCPlayerError error, String rollbackUrl,
                                    long rollbackPositionMs) {
        if (!isCurrent(target, expectedGeneration)) {
            switchingSource = false;
            result.success(false);
            return;
        }
        switchingSource = false;
        if (error != null) {
            url = rollbackUrl;
            positionMs = Math.max(rollbackPositionMs, Math.max(0L, target.getCurrentPosition()));
            Logger.warn("PKV2-W: [SellyVod] switch source failed: "
                    + error.getCode() + " " + error.getMessage());
            result.success(false);
            return;
        }
        positionMs = Math.max(0L, target.getCurrentPosition());
        if (entry != null && entry.player == target) {
            entry.source = url;
        }
        applyPlayerSettings(target);
        if (playWhenReady) {
            if (!target.isPlaying()) {
                target.play();
            }
        } else {
            target.pause();
        }
        Logger.debug("PKV2-D: [SellyVod] switch source committed positionMs=" + positionMs);
        result.success(true);
    }

    /**
     * Every 100 ms until disposed, sends position, duration, buffered time, playing flag and
     * seekInFlight for the current player; it keeps rescheduling itself even while no player
     * exists.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (disposed) {
                return;
            }
            VodPlayer current = player;
            if (current != null) {
                long durationMs = Math.max(0L, current.getDuration());
                int percent = clampPercent(current.getBufferedPercent());
                long bufferedMs = durationMs > 0 ? durationMs * percent / 100L : 0L;
                Map<String, Object> progress = new HashMap<>();
                progress.put("positionMs", Math.max(0L, current.getCurrentPosition()));
                progress.put("durationMs", durationMs);
                progress.put("bufferedMs", bufferedMs);
                progress.put("isPlaying", current.isPlaying());
                progress.put("seekInFlight", seekInFlight);
                dispatchEvent("progress", progress);
            }
            mainHandler.postDelayed(this, 100L);
        }
    };

    private void emitError(String code, String message) {
        emitErrorWithDetails(code, message, null);
    }

    /**
     * A missing code or message gets a generic default; details are merged flat into the same
     * payload.
     */
    private void emitErrorWithDetails(String code, String message, Map<String, Object> details) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code == null ? "SELLY_VOD_ERROR" : code);
        error.put("message", message == null ? "Selly VOD playback error" : message);
        if (details != null) {
            error.putAll(details);
        }
        dispatchEvent("error", error);
    }

    /**
     * Events raised on other threads are reposted to the main looper before the channel is called,
     * and disposed is checked again there.
     */
    private void dispatchEvent(String method, Map<String, Object> payload) {
        if (disposed) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod(method, payload);
        } else {
            mainHandler.post(() -> invokeOnMain(method, payload));
        }
    }

    private void invokeOnMain(String method, Map<String, Object> payload) {
        if (!disposed) {
            channel.invokeMethod(method, payload);
        }
    }

    /**
     * Anything that is not a map becomes an empty map, so every option then keeps its current
     * value.
     */
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?>) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>();
    }

    /**
     * Merges a partial options map into the stored settings: absent or mistyped keys keep current
     * values, an empty url keeps the current url, and positions are clamped at 0. The preview mask
     * is touched only when its visible flag actually changes.
     */
    private void applyOptions(Map<String, Object> options) {
        String nextUrl = stringOrEmpty(options.get("url"));
        if (!nextUrl.isEmpty()) {
            url = nextUrl;
        }
        playWhenReady = booleanOr(options.get("playWhenReady"), playWhenReady);
        muted = booleanOr(options.get("muted"), muted);
        volume = clampPercent(intOr(options.get("volume"), volume));
        speed = floatOr(options.get("speed"), speed);
        looping = booleanOr(options.get("looping"), looping);
        scaleMode = intOr(options.get("scaleMode"), scaleMode);
        boolean nextMask = booleanOr(options.get("previewMaskVisible"), previewMaskVisible);
        if (nextMask != previewMaskVisible) {
            setPreviewMaskVisible(nextMask);
        }
        positionMs = Math.max(0L, longOr(options.get("positionMs"), positionMs));
    }

    private static String stringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Any state not listed here is reported as idle.
     */
    private static String stateToString(PlaybackState state) {
        if (state == PlaybackState.Connecting) {
            return "connecting";
        }
        if (state == PlaybackState.Reconnecting) {
            return "reconnecting";
        }
        if (state == PlaybackState.Playing) {
            return "playing";
        }
        if (state == PlaybackState.Paused) {
            return "paused";
        }
        if (state == PlaybackState.StoppedOrEnded) {
            return "stopped";
        }
        if (state == PlaybackState.Failed) {
            return "failed";
        }
        return "idle";
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static boolean booleanOr(Object value, boolean fallback) {
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /**
     * Any Number is accepted and narrowed with intValue, so a Long outside int range is truncated.
     */
    private static int intOr(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static long longOr(Object value, long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private static float floatOr(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }
}
