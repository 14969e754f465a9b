/*
 * A process-wide singleton that holds the application context and one Agora RTC event handler. The
 * handler passes each of its eleven callbacks on to every activity registered through attach,
 * until detach removes it. The context stays null until setContext runs.
 */
package agora.stream;

import android.content.Context;

import io.agora.rtc2.IRtcEngineEventHandler;
import ioi.agora.rtcwithfu.activities.RtcBasedActivity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the Agora helpers share: the application context (set by PlaybackHost when it is attached)
 * and the engine's event handler, which hands each callback to every attached activity.
 */
public final class AppComponents {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AppComponents instance = new AppComponents();

    private Context context;
    /**
     * Copy-on-write, so each callback loops over a snapshot. An activity may attach or detach
     * during delivery without a ConcurrentModificationException. Adding an activity twice still
     * delivers each event to it once.
     */
    private final Set<RtcBasedActivity> handlers = new CopyOnWriteArraySet<>();
    /**
     * A single handler instance, so an engine built with getEventHandler reaches whatever set of
     * activities is attached at the time of each callback.
     */
    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (RtcBasedActivity h : handlers) h.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override public void onLeaveChannel(RtcStats stats) {
            for (RtcBasedActivity h : handlers) h.onLeaveChannel(stats);
        }

        @Override public void onUserJoined(int uid, int elapsed) {
            for (RtcBasedActivity h : handlers) h.onUserJoined(uid, elapsed);
        }

        @Override public void onUserOffline(int uid, int reason) {
            for (RtcBasedActivity h : handlers) h.onUserOffline(uid, reason);
        }

        @Override public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            for (RtcBasedActivity h : handlers) h.onFirstRemoteVideoFrame(uid, width, height, elapsed);
        }

        @Override public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            for (RtcBasedActivity h : handlers) h.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }

        @Override public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            for (RtcBasedActivity h : handlers) h.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }

        @Override public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            for (RtcBasedActivity h : handlers) h.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override public void onChannelMediaRelayStateChanged(int state, int code) {
            for (RtcBasedActivity h : handlers) h.onChannelMediaRelayStateChanged(state, code);
        }

        @Override public void onTokenPrivilegeWillExpire(String token) {
            for (RtcBasedActivity h : handlers) h.onTokenPrivilegeWillExpire(token);
        }

        @Override public void onError(int err) {
            for (RtcBasedActivity h : handlers) h.onError(err);
        }
    };

    public static AppComponents getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Stores the application context rather than the one passed in, so an Activity handed in
        // here is not kept alive. A null argument throws.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public IRtcEngineEventHandler getEventHandler() {
        return eventHandler;
    }

    public void attach(RtcBasedActivity activity) {
        handlers.add(activity);
    }

    public void detach(RtcBasedActivity activity) {
        handlers.remove(activity);
    }
}
