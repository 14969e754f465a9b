/*
 * Plays an RTMP URL through one lazily created RtmpPlayer that draws into the shared remote
 * container. The player is registered on PlayerState, and its error and end callbacks are handed
 * back to Flutter and the views on the main thread. handleStartCall starts a stream only when the
 * URL differs from pendingUrl, so a repeated URL is ignored until release or pauseStream clears
 * it. setContext must run before getStreamer or startStream.
 */
package agora.stream;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import app.stream.PlaybackState;

public class RtmpPushManager {
    /**
     * The last URL accepted by handleStartCall; null lets the next start call proceed.
     */
    public String pendingUrl;
    public PlayerState context;
    public RtmpPlayer streamer;
    public static final String logTag = PlaybackHost.class.getName();

    public static PlayerState getContext(RtmpPushManager pushManager) {
        return pushManager.context;
    }

    public static String getLogTag() {
        return logTag;
    }

    public void release() {
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
        pendingUrl = null;
    }

    /**
     * Synchronized so concurrent callers share a single player. Error and end handling is posted
     * to the main handler, so the channel call and view updates run on the main thread.
     */
    public final synchronized RtmpPlayer getStreamer() {
        if (streamer == null) {
            streamer = new RtmpPlayer(AppComponents.getInstance().getContext(), context.getRemoteContainer());
            streamer.setListener(new RtmpPlayer.Callback() {
                @Override public void onReady() {
                    Log.i(getLogTag(), "Lumo RTMP first audio frame");
                }

                @Override public void onError(String code, String message) {
                    Log.e(getLogTag(), "Lumo RTMP error: " + code + ", " + message);
                    // On error Flutter receives disconnect with argument 0. The player is kept and
                    // pendingUrl is not cleared, so the same URL will not restart.
                    getContext(RtmpPushManager.this).getMainHandler().post(this::disconnectPlayer);
                }

                @Override public void onEnd() {
                    getContext(RtmpPushManager.this).getMainHandler().post(this::syncSessionState);
                }

                @Override public void onInfo(PlaybackState state) {
                    Log.i(getLogTag(), "Lumo RTMP state: " + state.name());
                }

                public final void disconnectPlayer() {
                    getContext(RtmpPushManager.this)
                        .getChannel()
                        .invokeMethod("disconnect", 0);
                }

                public final void syncSessionState() {
                    getContext(RtmpPushManager.this).getUtils().onFirstFrameReceived(getContext(RtmpPushManager.this).getVideoHeight());
                }
            });
            context.setPlayer(streamer);
        }
        return streamer;
    }

    public final void resetVideoState() {
        context.getUtils().initLocalView(1);
    }

    /**
     * Any joined channel is left first, and the view reset is posted to the main thread.
     * Exceptions are only logged, and pendingUrl stays set even when start throws, so the same URL
     * is not retried.
     */
    public void startStream(String url) {
        try {
            if (context.getRtcEngine() != null) {
                context.getRtcEngine().leaveChannel();
            }
            context.getMainHandler().post(this::resetVideoState);
            getStreamer().start(url);
            context.setStreamUrl(url);
            context.setVideoWidth(2);
        } catch (Exception e) {
            Log.e(logTag, "Lumo RTMP start failed", e);
        }
    }

    public void handleStartCall(MethodCall call) {
        // toString on the arguments means a null argument throws.
        String url = call.arguments.toString();
        if (!url.equals(pendingUrl)) {
            pendingUrl = url;
            startStream(url);
        }
    }

    public void setContext(PlayerState context) {
        this.context = context;
    }

    /**
     * Resets the player but keeps it for reuse, unlike release, which drops it. Clearing
     * pendingUrl lets the same URL start again.
     */
    public void pauseStream() {
        if (streamer != null) {
            streamer.reset();
        }
        pendingUrl = null;
    }
}
