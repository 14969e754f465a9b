package app.stream;

public abstract class SnapshotMapper {
    /**
     * The code is passed both as decimal text and as the raw value.
     */
    public static final LiveError toSnapshot(DcPlayerError player) {
        player.getClass();
        return new LiveError(String.valueOf(player.getCode()), player.getMessage(), player.getCause(), player.getCode());
    }
}
