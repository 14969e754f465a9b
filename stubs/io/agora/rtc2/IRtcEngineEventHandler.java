/* Stand-in for Agora RTC (io.agora.rtc2), served only as an AAR with native engines: the callbacks this tree overrides, and the stats they carry. */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    /**
     * Only a few of the SDK's RtcStats fields are here; the SDK also defines many other fields
     * (delays, bitrates, packet loss), which are absent.
     */
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
        public double cpuAppUsage;
        public int users;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int delay;
        public int width;
        public int height;
        public int receivedBitrate;
        public int decoderOutputFrameRate;
        public int rendererOutputFrameRate;
        public int packetLossRate;
    }

    public void onError(int err) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onRemoteVideoStats(RemoteVideoStats stats) {}

    public void onRtcStats(RtcStats stats) {}

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onChannelMediaRelayStateChanged(int state, int code) {}
}
