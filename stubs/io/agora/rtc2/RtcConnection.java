/* Stand-in for Agora RTC (io.agora.rtc2): a channel connection, a channel name and the local uid in it. */
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection() {}

    public RtcConnection(String channelId, int uid) {
        this.channelId = channelId;
        this.localUid = uid;
    }
}
