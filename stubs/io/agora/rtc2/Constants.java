/* Stand-in for Agora RTC (io.agora.rtc2): the constants this tree uses, with the SDK's documented values. */
package io.agora.rtc2;

public class Constants {
    public static final int ERR_OK = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int AUDIENCE_LATENCY_LEVEL_LOW_LATENCY = 1;
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int VIDEO_MIRROR_MODE_DISABLED = 2;
}
