/*
 * Converts a player error to a live error, passing its code both as text and as a number.
 */
package app.stream;

public abstract class SnapshotMapper {
    public static final DCLiveError toSnapshot(DCPlayerError player) {
        player.getClass();
        return new DCLiveError(String.valueOf(player.getCode()), player.getMessage(), player.getCause(), player.getCode());
    }
}
