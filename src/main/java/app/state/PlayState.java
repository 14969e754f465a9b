/*
 * Holds one player's lifecycle state with a first-frame flag, the time of the last state change
 * and an error code and message. setState is the only method that changes state; it stamps the
 * time and latches firstFrame once PLAYING is reached. The fields are public and errorCode and
 * errorMessage have no setter, so they change only by direct field writes.
 */
package app.state;

/**
 * 播放器状态：PlayerManager 按播放器ID保存，getPlayerState 原样返回给 Flutter
 */
public class PlayState {

    /**
     * 播放器生命周期状态
     */
    public enum LifecycleState {
        INITIALIZED,
        CONNECTING,
        PLAYING,
        PAUSED,
        ERROR,
        STOPPED
    }

    public final String playerId;
    public final String playerType;
    public LifecycleState state = LifecycleState.INITIALIZED;
    public boolean firstFrame = false;
    /**
     * Set at construction, so a player whose state was never changed reports its creation time.
     */
    public long stateChangeTime = System.currentTimeMillis();
    public int errorCode = 0;
    public String errorMessage = null;

    public PlayState(String playerId, String playerType) {
        this.playerId = playerId;
        this.playerType = playerType;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerType() {
        return playerType;
    }

    public LifecycleState getState() {
        return state;
    }

    public void setState(LifecycleState state) {
        this.state = state;
        this.stateChangeTime = System.currentTimeMillis();
        // PLAYING 表示已出首帧
        if (state == LifecycleState.PLAYING) {
            // Never reset here, so a later PAUSED, ERROR or STOPPED keeps it true.
            firstFrame = true;
        }
    }

    public boolean hasFirstFrame() {
        return firstFrame;
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
