package app.stream;

/**
 * Process-wide state held in static volatile fields. Each field is read on its own.
 */
public final class PlaybackState2 {
    public static final PlaybackState2 INSTANCE = new PlaybackState2();

    public static volatile boolean pending = false;
    public static volatile String sourceUrl = "";
    public static volatile int retryLimit = 5;

    public final boolean isPending() {
        return pending;
    }

    public final String getSourceUrl() {
        return sourceUrl;
    }

    public final int getRetryLimit() {
        return retryLimit;
    }

    public final void setSourceUrl(String value) {
        PlaybackState2.sourceUrl = value;
    }

    /**
     * Setting the retry limit also clears pending; setting the source URL does not.
     */
    public final void setRetryLimit(int value) {
        pending = false;
        retryLimit = value;
    }
}
