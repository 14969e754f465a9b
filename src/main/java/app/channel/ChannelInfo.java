/*
 * A mutable record of one RTC channel: its fixed id, uid and type, a replaceable token, a role
 * that starts as AUDIENCE, a joined flag and the current RtcConnection. setJoined and setActive
 * both write the same joined flag. leave also drops the connection.
 */
package app.channel;

import io.agora.rtc2.RtcConnection;

/**
 * One RTC channel as ChannelManager holds it: the main channel or the secondary (PK) channel.
 */
public class ChannelInfo {

    public enum ClientRole { BROADCASTER, AUDIENCE }

    public final String channelId;
    public String token;
    public final int uid;
    /** "main" or "secondary". */
    public final String type;
    public ClientRole role = ClientRole.AUDIENCE;
    /**
     * Volatile, so a write on one thread is seen by isJoined on another.
     */
    public volatile boolean joined;
    public RtcConnection connection;

    public ChannelInfo(String channelId, String token, int uid, String type) {
        this.channelId = channelId;
        this.token = token;
        this.uid = uid;
        this.type = type;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Returns the channel id; the name and the id are the same value.
     */
    public String getChannelName() {
        return channelId;
    }

    public int getUid() {
        return uid;
    }

    public ClientRole getRole() {
        return role;
    }

    public void setRole(ClientRole role) {
        this.role = role;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public void setActive(boolean active) {
        this.joined = active;
    }

    public void setConnection(RtcConnection connection) {
        this.connection = connection;
    }

    /**
     * Sets joined to the argument rather than forcing false, and always clears the connection.
     */
    public void leave(boolean joined) {
        this.joined = joined;
        this.connection = null;
    }
}
