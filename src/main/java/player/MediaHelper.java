package player;

/** The one MediaHelper; Utils keeps it and calls nothing on it. */
public final class MediaHelper {
    private static final MediaHelper INSTANCE = new MediaHelper();

    public static MediaHelper getInstance() {
        return INSTANCE;
    }
}
