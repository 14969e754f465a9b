package agora.stream;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import app.render.RenderViewType;
import app.stream.LiveError;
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

    public final Context appContext;
    public final ViewGroup container;
    public Callback listener;
    public DcClient rtmpSession;
    public String lastUrl = "";
    /**
     * Incremented by every new session and every reset. Callbacks keep the value from their own
     * start call and are dropped once it changes.
     */
    public long generation;

    public RtmpPlayer(Context context, ViewGroup container) {
        this.appContext = context.getApplicationContext();
        this.container = container;
    }

    public void setListener(Callback callback) {
        listener = callback;
    }

    public void start(final String url) {
        if (url == null || url.isEmpty()) {
            // This error skips the generation check and goes straight to the current listener.
            notifyError("INVALID_URL", "Selly RTMP URL is empty");
            return;
        }
        // A repeated URL with a live client resumes that client instead of reconnecting.
        if (url.equals(lastUrl) && rtmpSession != null) {
            rtmpSession.resume();
            return;
        }
        // lastUrl and generation change before stopClient, so callbacks the old client fires while
        // stopping fail matchesSession.
        lastUrl = url;
        final long sessionId = ++generation;
        stopClient(false);
        try {
            final DcClient newClient = DcClient.Companion.create(appContext);
            rtmpSession = newClient;
            newClient.setListener(new SessionListener() {
                @Override
                public void onBytes(DcClient client, long dataRate) {
                    // Fires on every byte-rate report, so onReady can arrive more than once per
                    // session.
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
                public void onFailure(DcClient client, LiveError error) {
                    if (matchesSession(newClient, sessionId)) notifyError(error.getCode(), error.getMessage());
                }
            });
            // The container is cleared here, which is why stopClient above gets false. The new
            // render view becomes the only child.
            container.removeAllViews();
            newClient.setRenderView(container, RenderViewType.TEXTURE_VIEW);
            newClient.play(url);
            Log.i("SellyLivePlayer", "Selly RTMP started");
        } catch (Throwable error) {
            Log.e("SellyLivePlayer", "Selly RTMP start failed", error);
            notifyError("START_ERROR", error.getMessage());
            // lastUrl stays set, but rtmpSession is null, so a retry with the same URL creates a
            // new client.
            stopClient(true);
        }
    }

    public void pause() {
        if (rtmpSession != null) rtmpSession.pause();
    }

    public void resume() {
        if (rtmpSession != null) rtmpSession.resume();
    }

    public void reset() {
        generation++;
        // An empty lastUrl fails every matchesSession check and forces a new client on the next
        // start, even for the same URL.
        lastUrl = "";
        stopClient(true);
    }

    public void close() {
        reset();
    }

    public void release() {
        reset();
        listener = null;
    }

    // Drops callbacks from a client that has since been replaced or stopped
    public final boolean matchesSession(DcClient client, long sessionId) {
        return client == rtmpSession && sessionId == generation && !lastUrl.isEmpty();
    }

    public final void notifyError(String code, String message) {
        if (listener != null) listener.onError(code == null ? "" : code, message == null ? "" : message);
    }

    public final void stopClient(boolean clearContainer) {
        DcClient client = rtmpSession;
        // The field is cleared before teardown, so callbacks raised during stop or release fail
        // matchesSession.
        rtmpSession = null;
        if (client != null) {
            // Each step has its own catch, so one failure does not skip the remaining steps.
            try { client.stop(); } catch (Throwable ignored) {}
            try { client.reset(); } catch (Throwable ignored) {}
            try { client.release(); } catch (Throwable ignored) {}
        }
        if (clearContainer) {
            try { container.removeAllViews(); } catch (Throwable ignored) {}
        }
    }
}
