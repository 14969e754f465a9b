/*
 * Hosts a live-stream player inside a Flutter platform view: a black FrameLayout holds the render
 * views that a DcClient attaches, and a per-view MethodChannel carries Dart commands in and
 * playback events out. The fields url, playWhenReady, muted and volume mirror Dart-side state;
 * readParams and the volume case write them, and applyAudioSettings pushes them to the SDK. Each
 * startPlayback builds a fresh client and hands its listener a generation token, so isActive drops
 * events from replaced clients or after dispose. Layout changes, first frames and the Playing
 * state all re-run applyCoverScale so video fills the container.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.render.RenderViewType;

import com.dc.dcsdk.DcClient;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.privatechat.SellyBootstrap;

import app.stream.DCLiveError;
import app.stream.PlaybackState;
import app.stream.SessionListener;

public final class SellyLivePlatformView implements PlatformView, MethodChannel.MethodCallHandler {

  /**
   * Clamps to 0..100; for example -5 gives 0, 150 gives 100 and 42 stays 42.
   */
  public static int clampVolume(int v) {
    if (v < 0) return 0;
    return Math.min(v, 100);
  }


  /** 递归收集所有视频渲染 View（TextureView / SurfaceView / ImageView），用来手工 cover 缩放。 */
  public static void collectVideoViews(ViewGroup parent, List<View> out) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      // A matched render view is collected without descending into it; only other ViewGroups are
      // recursed, so SDK layouts nested at any depth are searched.
      if (child instanceof TextureView || child instanceof SurfaceView || child instanceof ImageView) {
        out.add(child);
      } else if (child instanceof ViewGroup) {
        collectVideoViews((ViewGroup) child, out);
      }
    }
  }

  /**
   * Null or non-map arguments yield a new empty map, so callers can call get freely and every key
   * reads as absent.
   */
  public static Map<?, ?> asMap(Object arguments) {
    if (arguments instanceof Map<?, ?>) return (Map<?, ?>) arguments;
    return new HashMap<>();
  }

  public final MethodChannel channel;
  public final FrameLayout container;
  public final Context appContext;
  /**
   * Bumped by each start, stop and dispose; listener callbacks compare their captured value
   * against it to discard events from a superseded player.
   */
  public final AtomicLong generation = new AtomicLong();

  /**
   * While empty, startPlayback does nothing.
   */
  public String url = "";
  public boolean playWhenReady;
  public boolean muted;
  // 内部音量保持标量语义（0..100）；SDK setPlayoutVolume 实际按 [0,1] 换算。
  public int volume = 100;

  /**
   * Current SDK client, or null after stop, dispose or before the first start.
   */
  public DcClient player;
  public boolean disposed;

  public SellyLivePlatformView(Context context, BinaryMessenger messenger, int viewId, Map<?, ?> args) {
    // SDK clients are created from the application context, not from the view context passed in.
    this.appContext = context.getApplicationContext();
    this.container = new FrameLayout(context);
    // Cover scaling enlarges render views past the container bounds; clipping crops that overflow.
    this.container.setClipChildren(true);
    this.container.setBackgroundColor(Color.BLACK);
    this.container.addOnLayoutChangeListener(this::onLayoutChange);
    // The view id in the channel name keeps each view's traffic separate.
    this.channel = new MethodChannel(messenger, "flutter_player_kit_v2/selly_live_" + viewId);
    this.channel.setMethodCallHandler(this);
    // Creation params are merged before the autoplay check, so their playWhenReady decides it.
    readParams(args);
    // create params 带 playWhenReady=true 时创建即拉流播放，不依赖 Dart 侧 play()。
    if (playWhenReady) startPlayback();
  }

  private void startPlayback() {
    if (disposed || url.isEmpty()) return;
    // The token is taken before the old client is released, so any late callback from it fails
    // isActive.
    long token = generation.incrementAndGet();
    // Views are kept here and removed below, after audio settings are applied to the new client.
    releasePlayer(false);
    DcClient sdk = DcClient.Companion.create(appContext);
    player = sdk;
    sdk.setSessionListener(new SessionListener() {
      @Override public void onDuration(DcClient s, long millis) {
        // This callback is what produces the firstVideoFrame event for Dart.
        if (!isActive(sdk, token)) return;
        // TextureView/SurfaceView 尺寸异步到位，首帧后补一次 cover 缩放。
        container.post(SellyLivePlatformView.this::applyCoverScale);
        invokeChannel("firstVideoFrame", new HashMap<>());
      }

      @Override public void onBytes(DcClient s, long bytes) {
        if (!isActive(sdk, token)) return;
        // Emits firstAudioFrame on every call, not only the first.
        invokeChannel("firstAudioFrame", new HashMap<>());
      }

      @Override public void onInfo(DcClient s, PlaybackState state) {
        if (!isActive(sdk, token)) return;
        if (state == PlaybackState.Playing) {
          container.post(SellyLivePlatformView.this::applyCoverScale);
        }
        Map<String, Object> data = new HashMap<>();
        // The enum name is lowercased, so Playing is sent as "playing".
        data.put("state", state.name().toLowerCase());
        invokeChannel("stateChanged", data);
      }

      @Override public void onFailure(DcClient s, DCLiveError error) {
        if (!isActive(sdk, token)) return;
        sendError(error.getCode(), error.getMessage());
      }
    });
    // Audio settings go on before attach and start, so playout begins at the current mute and
    // volume.
    applyAudioSettings(sdk);
    container.removeAllViews();
    sdk.attachTo(container, RenderViewType.TEXTURE_VIEW);
    SellyBootstrap.reapplyBudget(sdk, "selly_live_view");
    sdk.startPlay(url);
  }

  @Override public View getView() { return container; }

  /**
   * Safe to call twice; the generation bump plus the disposed flag make pending callbacks and
   * posted cover-scale tasks return early.
   */
  @Override public void dispose() {
    if (disposed) return;
    disposed = true;
    generation.incrementAndGet();
    releasePlayer(true);
    channel.setMethodCallHandler(null);
  }

  public final boolean isActive(DcClient sdk, long token) {
    // All three must hold: not disposed, the callback's client is still current, and no start,
    // stop or dispose happened since.
    return !disposed && sdk == player && token == generation.get();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      switch (call.method) {
        case "play": {
          // Present keys overwrite fields and absent ones keep old values; playback then restarts
          // from scratch even if already playing.
          readParams(asMap(call.arguments));
          playWhenReady = true;
          startPlayback();
          result.success(null);
          break;
        }
        case "stop": {
          playWhenReady = false;
          // Invalidates callbacks and clears the views but keeps url, so a later resume can
          // rebuild the player.
          generation.incrementAndGet();
          releasePlayer(true);
          result.success(null);
          break;
        }
        case "dispose": {
          dispose();
          result.success(null);
          break;
        }
        case "pause": {
          playWhenReady = false;
          if (player != null) player.pause();
          result.success(null);
          break;
        }
        case "resume": {
          playWhenReady = true;
          // After stop there is no player, so resume rebuilds one; that is a no-op while url is
          // empty.
          if (player == null) {
            startPlayback();
          } else {
            player.resume();
          }
          result.success(null);
          break;
        }
        case "reload": {
          // Sends false when no player exists, otherwise the SDK's reload result.
          result.success(player != null && player.reload());
          break;
        }
        case "isPlaying": {
          result.success(player != null && player.isPlaying());
          break;
        }
        case "switchStream": {
          Map<?, ?> p = asMap(call.arguments);
          Object newUrl = p.get("url");
          // Needs a live player and a non-empty string url; otherwise replies false and leaves url
          // unchanged. The same client is reused, so the generation is not bumped.
          if (newUrl instanceof String && !((String) newUrl).isEmpty() && player != null) {
            url = (String) newUrl;
            player.switchStream(url);
            result.success(true);
          } else {
            result.success(false);
          }
          break;
        }
        case "setPlayoutVolume": {
          Map<?, ?> p = asMap(call.arguments);
          Object v = p.get("volume");
          if (v instanceof Number) volume = clampVolume(((Number) v).intValue());
          // Zero volume means muted and any other value unmutes; for example 0 sends muted with
          // 0f, 50 sends unmuted with 0.5f. Without a volume key, muted is recomputed from the
          // stored volume.
          muted = volume == 0;
          refreshPlayer();
          result.success(true);
          break;
        }
        case "setMuted": {
          // All known keys are merged, not just muted, but a changed url only takes effect on the
          // next start.
          readParams(asMap(call.arguments));
          refreshPlayer();
          result.success(null);
          break;
        }
        case "syncState": {
          // 镜像对端 url/playWhenReady/muted/volume；需要播放且尚无播放器时才拉流。
          Map<?, ?> p = asMap(call.arguments);
          readParams(p);
          if (playWhenReady) {
            // With an existing player, neither a new url nor playWhenReady=false is applied to it.
            if (player == null) startPlayback();
          }
          result.success(null);
          break;
        }
        default: result.notImplemented(); break;
      }
    } catch (Throwable error) {
      // Failures reach Dart twice: as an error event on the channel and as the call's error reply.
      sendError("METHOD_ERROR", error.getMessage());
      result.error("METHOD_ERROR", error.getMessage(), null);
    }
  }

  public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    applyCoverScale();
  }

  /** cover（填满容器，居中裁边）手工等比缩放渲染目标。 */
  public final void applyCoverScale() {
    if (disposed) return;
    int cw = container.getWidth();
    int ch = container.getHeight();
    // Before first layout the size is zero; the layout listener runs this again once sizes exist.
    if (cw <= 0 || ch <= 0) return;
    List<View> video = new ArrayList<>();
    collectVideoViews(container, video);
    for (View v : video) {
      if (v instanceof ImageView && ((ImageView) v).getScaleType() != ImageView.ScaleType.CENTER_CROP) {
        ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      int w = v.getWidth();
      int h = v.getHeight();
      if (w <= 0 || h <= 0) continue;
      // Cover uses the larger ratio; for a 1080x1920 container and a 1080x608 view, factor is
      // max(1.0, 3.158) = 3.158.
      float factor = Math.max(cw / (float) w, ch / (float) h);
      // Views already larger than the container are never shrunk.
      if (factor < 1) factor = 1;
      v.setPivotX(w / 2f);
      v.setPivotY(h / 2f);
      // Pivot at the view centre plus this translation centres the view in the container before
      // scaling, so cropping is even on both sides.
      v.setTranslationX((cw / 2f) - (v.getLeft() + w / 2f));
      v.setTranslationY((ch / 2f) - (v.getTop() + h / 2f));
      v.setScaleX(factor);
      v.setScaleY(factor);
    }
  }

  public final void readParams(Map<?, ?> p) {
    Object u = p.get("url");
    // Any non-null value is accepted via String.valueOf, so a number becomes its text.
    if (u != null) url = String.valueOf(u);
    Object pwr = p.get("playWhenReady");
    if (pwr instanceof Boolean) playWhenReady = (Boolean) pwr;
    Object m = p.get("muted");
    if (m instanceof Boolean) muted = (Boolean) m;
    Object vol = p.get("volume");
    // intValue truncates before clamping, so 42.9 becomes 42.
    if (vol instanceof Number) volume = clampVolume(((Number) vol).intValue());
  }

  public final void refreshPlayer() {
    // Does nothing without a player; the stored values are applied at the next start.
    applyAudioSettings(player);
  }

  /** 应用 muted + volume(0..100)。SDK 接口按 float 接受 [0,1]，把 100 缩放成 1.0。 */
  public final void applyAudioSettings(DcClient sdk) {
    if (sdk == null) return;
    sdk.setMuted(muted);
    // Muted forces 0f; otherwise volume 75 becomes 0.75f.
    sdk.setPlayoutVolume(muted ? 0f : (float) volume / 100f);
  }

  public final void invokeChannel(String method, Map<String, Object> args) {
    // No result callback is attached, so Dart replies are ignored.
    channel.invokeMethod(method, args);
  }

  public final void sendError(String code, String message) {
    Map<String, Object> data = new HashMap<>();
    data.put("code", code != null ? code : "");
    data.put("message", message != null ? message : "");
    invokeChannel("error", data);
  }

  public final void releasePlayer(boolean clearView) {
    DcClient sdk = player;
    // Cleared first so isActive fails for any callback fired during teardown.
    player = null;
    if (sdk != null) {
      // Each step has its own try, so a failing detach or stop still lets release run.
      try { sdk.detachRenderView(); } catch (Throwable ignored) {}
      try { sdk.stop(); } catch (Throwable ignored) {}
      try { sdk.release(); } catch (Throwable ignored) {}
    }
    if (clearView) container.removeAllViews();
  }
}
