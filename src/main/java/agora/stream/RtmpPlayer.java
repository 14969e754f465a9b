/*
 * Wraps one RTMP playback client behind a small start/pause/stop API and forwards its session
 * events to a single Callback. start() creates a fresh client per new URL, tagging it with an
 * incremented generation; every client callback goes through matchesSession(), so events from a
 * replaced or stopped client are dropped. Teardown always goes through stopClient(), and reset()
 * both bumps the generation and clears lastUrl. The render container is owned here and moved
 * between parent views with setView().
 */
package agora.stream;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.render.RenderViewType;
import app.stream.DCLiveError;
import app.stream.PlaybackState;
import app.stream.SessionListener;
import com.dc.dcsdk.DcClient;

public final class RtmpPlayer {
    public interface Callback {
        void onReady();

        void onError(String code, String message);

        void onInfo(PlaybackState state);

        void onEnd();
    }

    /**
     * The application context is kept rather than the caller's context, so an Activity passed in
     * is not held beyond its lifetime.
     */
    public final Context appContext;
    public final ViewGroup container;
    public Callback listener;
    public DcClient rtmpSession;
    public String lastUrl = "";
    /**
     * Counts start() and reset() calls; each client captures the value it was created with and
     * compares it in matchesSession().
     */
    public long generation;

    public RtmpPlayer(Context context, ViewGroup container) {
        this.appContext = context.getApplicationContext();
        this.container = container;
    }

    /** PlayerManager 的旧 RTMP 路径：自带渲染容器，由 setView 挂到槽位视图下 */
    public RtmpPlayer(Context context, String playerId) {
        this(context, new FrameLayout(context));
    }

    public void setListener(Callback callback) {
        listener = callback;
    }

    public void start(final String url) {
        // Empty or null URLs are reported through the listener rather than thrown, and leave any
        // running session untouched.
        if (url == null || url.isEmpty()) {
            notifyError("INVALID_URL", "Selly RTMP URL is empty");
            return;
        }
        // Same URL with a live client resumes instead of reconnecting; after a failed start the
        // client is null, so retrying the same URL builds a new one.
        if (url.equals(lastUrl) && rtmpSession != null) {
            rtmpSession.resume();
            return;
        }
        lastUrl = url;
        // Bumped before stopClient(), so callbacks the old client fires while stopping already
        // fail the generation check.
        final long sessionId = ++generation;
        stopClient(false);
        try {
            final DcClient newClient = DcClient.Companion.create(appContext);
            rtmpSession = newClient;
            newClient.setSessionListener(new SessionListener() {
                @Override
                public void onBytes(DcClient client, long dataRate) {
                    if (matchesSession(newClient, sessionId) && listener != null) listener.onReady();
                }

                @Override
                public void onInfo(DcClient client, PlaybackState state) {
                    if (matchesSession(newClient, sessionId) && listener != null) listener.onInfo(state);
                }

                @Override
                public void onDuration(DcClient client, long durationMs) {
                    if (matchesSession(newClient, sessionId) && listener != null) listener.onEnd();
                }

                @Override
                public void onFailure(DcClient client, DCLiveError error) {
                    if (matchesSession(newClient, sessionId)) notifyError(error.getCode(), error.getMessage());
                }
            });
            // Cleared even though stopClient(false) kept the old views, so the new client's
            // texture view is the container's only child.
            container.removeAllViews();
            newClient.attachTo(container, RenderViewType.TEXTURE_VIEW);
            newClient.startPlay(url);
            Log.i("SellyLivePlayer", "Selly RTMP started");
        } catch (Throwable error) {
            Log.e("SellyLivePlayer", "Selly RTMP start failed", error);
            notifyError("START_ERROR", error.getMessage());
            stopClient(true);
        }
    }

    public void pause() {
        if (rtmpSession != null) rtmpSession.pause();
    }

    public boolean resume() {
        if (rtmpSession == null) return false;
        rtmpSession.resume();
        return true;
    }

    public void reset() {
        // Together with clearing lastUrl, this makes matchesSession() reject any callback still in
        // flight from the stopped client.
        generation++;
        lastUrl = "";
        stopClient(true);
    }

    public void play(String url) { start(url); }

    public void startPlay(String url) { start(url); }

    public void updateUrl(String url) { start(url); }

    public void restart(String url) {
        reset();
        start(url);
    }

    public String getUrl() { return lastUrl; }

    public boolean isPlaying() { return rtmpSession != null && rtmpSession.isPlaying(); }

    public void setMuted(boolean muted) {
        if (rtmpSession != null) rtmpSession.setMuted(muted);
    }

    public void stop() { reset(); }

    public void stop(boolean isRoomSwitch) { reset(); }

    // 停止会话但保留渲染视图（最后一帧）
    public void stopSmart() { stopClient(false); }

    public void release(boolean clearContainer) { release(); }

    // 首帧经每次 onBytes 上报 onReady，没有需要重置的首帧状态
    public void resetFirstFrame() {}

    /** 把渲染容器挂到 view 下；null 时只摘下 */
    public void setView(ViewGroup view) {
        // Returns early when already under the target, including null to null; otherwise the
        // container is removed from its old parent first, since Android rejects adding a view that
        // already has a parent.
        ViewParent parent = container.getParent();
        if (parent == view) return;
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(container);
        if (view != null) view.addView(container);
    }

    public void attachView(ViewGroup view) { setView(view); }

    public void bindVideoView(ViewGroup view) { setView(view); }

    public void updateVideoView(ViewGroup view) { setView(view); }

    public void setVideoOutput(ViewGroup view) { setView(view); }

    public boolean isViewBound() { return container.getParent() != null; }

    public void rebindVideoOutput() {
        if (rtmpSession != null) rtmpSession.attachTo(container, RenderViewType.TEXTURE_VIEW);
    }

    public void close() {
        reset();
    }

    public void release() {
        reset();
        // Cleared after reset(), so no callback can arrive once release() returns.
        listener = null;
    }

    // Drops callbacks from a client that has since been replaced or stopped
    public final boolean matchesSession(DcClient client, long sessionId) {
        // Example: start("a") gives generation 1, start("b") gives 2; a late event from the first
        // client has sessionId 1 and a different client, so it is ignored.
        return client == rtmpSession && sessionId == generation && !lastUrl.isEmpty();
    }

    public final void notifyError(String code, String message) {
        if (listener != null) listener.onError(code == null ? "" : code, message == null ? "" : message);
    }

    public final void stopClient(boolean clearContainer) {
        DcClient client = rtmpSession;
        // The field is cleared before teardown so matchesSession() fails for events raised during
        // stop; each step has its own try so one failure does not skip the rest.
        rtmpSession = null;
        if (client != null) {
            try { client.stop(); } catch (Throwable ignored) {}
            try { client.reset(); } catch (Throwable ignored) {}
            try { client.release(); } catch (Throwable ignored) {}
        }
        if (clearContainer) {
            try { container.removeAllViews(); } catch (Throwable ignored) {}
        }
    }
}
