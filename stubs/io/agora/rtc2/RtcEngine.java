/* Stand-in for Agora RTC's engine (io.agora.rtc2.RtcEngine), served only as an AAR with native libraries: each call is accepted (0) and the state it sets is kept in public fields; a join or leave is answered through the handler, on the main looper, with the caller's channel and uid, and a media relay with its state changes; no media flows and no remote user appears. */
package io.agora.rtc2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.agora.rtc2.video.ChannelMediaRelayConfiguration;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RtcEngine {
    private static RtcEngine engine;

    final Handler callbacks = new Handler(Looper.getMainLooper());
    volatile boolean destroyed;
    private final IRtcEngineEventHandler handler;
    private Session main;

    // What the calls left set, for the host and tests to read.
    public volatile int clientRole;
    public volatile boolean previewing;
    public volatile boolean localVideoMuted;
    public volatile boolean localAudioMuted;
    public volatile int recordingVolume = 100;
    public volatile boolean speakerphone;
    public volatile VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new ConcurrentHashMap<>();
    public final Set<Integer> mutedRemoteAudio = ConcurrentHashMap.newKeySet();
    public volatile String cdnPublishUrl;

    /** A channel joined with joinChannel or joinChannelEx. */
    class Session {
        final String channelId;
        final int uid;
        final IRtcEngineEventHandler handler;
        final long joinedAt = SystemClock.elapsedRealtime();
        volatile boolean connected;
        volatile boolean left;

        Session(String channelId, int uid, IRtcEngineEventHandler handler) {
            this.channelId = channelId;
            this.uid = uid;
            this.handler = handler;
        }

        void join() {
            callbacks.post(() -> {
                if (left || destroyed) return;
                connected = true;
                if (handler != null) handler.onJoinChannelSuccess(channelId, uid, (int) (SystemClock.elapsedRealtime() - joinedAt));
            });
        }

        void leave() {
            left = true;
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            // users is fixed at 1, and the byte and CPU fields stay 0, whereas the SDK's
            // onLeaveChannel carries measured totals for the session.
            stats.users = 1;
            callbacks.post(() -> {
                if (!destroyed && handler != null) handler.onLeaveChannel(stats);
            });
        }
    }

    RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (engine == null) engine = new RtcEngineEx(config.mEventHandler);
        return engine;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = context;
        config.mAppId = appId;
        config.mEventHandler = handler;
        return create(config);
    }

    public static synchronized void destroy() {
        if (engine != null) engine.destroyed = true;
        engine = null;
    }

    public static String getSdkVersion() {
        return "4.2.6";
    }

    public synchronized int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty()) return -2;
        if (main != null) return -17;
        if (options != null && options.clientRoleType != null) clientRole = options.clientRoleType;
        main = new Session(channelId, uid, handler);
        main.join();
        return 0;
    }

    public synchronized int leaveChannel() {
        if (main != null) main.leave();
        main = null;
        return 0;
    }

    /** 1 disconnected, 2 connecting, 3 connected. */
    public synchronized int getConnectionState() {
        // The SDK also reports state 4 (reconnecting) and state 5 (failed); this stub never
        // returns either.
        return main == null ? 1 : main.connected ? 3 : 2;
    }

    public int renewToken(String token) { return 0; }

    /**
     * Ignores the options, so a clientRoleType here leaves clientRole unchanged, though in the SDK
     * it switches the role, as joinChannel's options do.
     */
    public int updateChannelMediaOptions(ChannelMediaOptions options) { return 0; }

    public int setChannelProfile(int profile) { return 0; }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    /**
     * The options, such as audienceLatencyLevel, are dropped; only the role is kept.
     */
    public int setClientRole(int role, ClientRoleOptions options) { return setClientRole(role); }

    public int setParameters(String parameters) { return 0; }

    public int enableVideo() { return 0; }

    public int enableAudio() { return 0; }

    public int enableLocalVideo(boolean enabled) { return 0; }

    public int enableLocalAudio(boolean enabled) { return 0; }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int switchCamera() { return 0; }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    /** null unbinds every remote view. */
    public int setupRemoteVideo(VideoCanvas remote) {
        if (remote == null) remoteCanvases.clear();
        else remoteCanvases.put(remote.uid, remote);
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return 0; }

    public int registerVideoFrameObserver(IVideoFrameObserver observer) { return 0; }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        if (muted) mutedRemoteAudio.add(uid);
        else mutedRemoteAudio.remove(uid);
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) { return 0; }

    public int muteAllRemoteAudioStreams(boolean muted) { return 0; }

    public int muteAllRemoteVideoStreams(boolean muted) { return 0; }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) { return 0; }

    public int adjustRecordingSignalVolume(int volume) {
        recordingVolume = volume;
        return 0;
    }

    public int enableInEarMonitoring(boolean enabled) { return 0; }

    public int setInEarMonitoringVolume(int volume) { return 0; }

    /** Reports the relay connecting (1), then running (2); stopping reports idle (0). */
    public int startChannelMediaRelay(ChannelMediaRelayConfiguration config) {
        relayState(1);
        relayState(2);
        return 0;
    }

    public int stopChannelMediaRelay() {
        relayState(0);
        return 0;
    }

    private void relayState(int state) {
        callbacks.post(() -> {
            if (!destroyed && handler != null) handler.onChannelMediaRelayStateChanged(state, 0);
        });
    }

    public int setDirectCdnStreamingVideoConfiguration(VideoEncoderConfiguration config) { return 0; }

    public int startDirectCdnStreaming(IDirectCdnStreamingEventHandler eventHandler, String publishUrl, DirectCdnStreamingMediaOptions options) {
        // eventHandler is never called, so no state change or stats arrive, unlike the SDK, which
        // reports the push through it.
        cdnPublishUrl = publishUrl;
        return 0;
    }

    public int stopDirectCdnStreaming() {
        cdnPublishUrl = null;
        return 0;
    }
}
