/*
 * Callback contract for player events: six methods must be implemented and the rest have defaults.
 * Some defaults chain to others: onPlaybackStarted calls onPrepared, onRebuffer calls onBuffering,
 * and onError calls onStopped only when the error is null.
 */
package app.stream;

public interface PlayerEventListener {
    void onCompletion(CompletionInfo completionInfo);

    void onMetadata(DCLiveError liveError);

    void onReleased();

    void onSubtitle(PlaybackState playbackState);

    void onVideoSizeChanged(int width, int height, int pixelWidth, int sourceHeightPx, int videoRotationDegreesclockwise);

    void onLoadingChanged(boolean z);

    public default void onPrepared() {
    }

    public default void onSeekStarted(long j) {
    }

    public default void onSeekCompleted(long j) {
    }

    public default void onPlaybackStarted(long j) {
        onPrepared();
    }

    public default void onBufferingStarted(long j) {
    }

    public default void onStateChanged(int i) {
    }

    public default void onProgress(long j, long j2) {
    }

    public default void onRebuffer(long rebufferCount) {
        onBuffering();
    }

    public default void onStopped() {
    }

    public default void onBuffering() {
    }

    public default void onTrackSelected(VodQualityLevel vodQualityLevel) {
        // Even this default throws NullPointerException on a null level, so callers must pass one
        // to implementations that do not override it.
        vodQualityLevel.getClass();
    }

    public default void onError(long j, DCPlayerError playerError) {
        if (playerError == null) {
            onStopped();
        }
    }
}
