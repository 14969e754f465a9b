/*
 * Lists the RTC engine callbacks an activity has to implement to take part in event delivery. Each
 * callback receives the engine's arguments unchanged, with user ids, states, reasons, error codes
 * and quality values passed as plain ints and RtcStats passed on leaving a channel.
 */
package ioi.agora.rtcwithfu.activities;

import android.app.Activity;

import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * An Activity that takes the RTC engine's events. agora.stream.AppComponents hands each callback
 * of its engine event handler to every attached activity.
 */
public abstract class RtcBasedActivity extends Activity {
    /**
     * Every method is abstract, so a concrete subclass must implement all eleven, even for events
     * it ignores.
     */
    public abstract void onJoinChannelSuccess(String channel, int uid, int elapsed);

    public abstract void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onUserOffline(int uid, int reason);

    public abstract void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);

    public abstract void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    public abstract void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    public abstract void onNetworkQuality(int uid, int txQuality, int rxQuality);

    public abstract void onChannelMediaRelayStateChanged(int state, int code);

    public abstract void onTokenPrivilegeWillExpire(String token);

    public abstract void onError(int err);
}
