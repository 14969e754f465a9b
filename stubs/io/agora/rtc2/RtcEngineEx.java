/* Stand-in for Agora RTC's multi-channel engine (io.agora.rtc2.RtcEngineEx): a channel joined per RtcConnection (its channel and uid), answered through that connection's handler like RtcEngine's main channel. */
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

public class RtcEngineEx extends RtcEngine {
    private final Map<String, Session> connections = new HashMap<>();

    RtcEngineEx(IRtcEngineEventHandler handler) {
        super(handler);
    }

    private static String key(RtcConnection connection) {
        return connection.channelId + "/" + connection.localUid;
    }

    public synchronized int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        if (connection == null || connection.channelId == null || connection.channelId.isEmpty()) return -2;
        if (connections.containsKey(key(connection))) return -17;
        Session session = new Session(connection.channelId, connection.localUid, eventHandler);
        connections.put(key(connection), session);
        session.join();
        return 0;
    }

    public synchronized int leaveChannelEx(RtcConnection connection) {
        Session session = connections.remove(key(connection));
        if (session != null) session.leave();
        return 0;
    }

    /**
     * Leaves mutedRemoteAudio unchanged, unlike muteRemoteAudioStream; the SDK does mute the uid.
     */
    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) { return 0; }

    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) { return 0; }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) { return 0; }

    /**
     * Ignores the connection, so the same uid in two channels shares one remoteCanvases entry.
     */
    public int setupRemoteVideoEx(VideoCanvas remote, RtcConnection connection) { return setupRemoteVideo(remote); }
}
