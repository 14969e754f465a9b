package app.stream;

import com.dc.dcsdk.LeaseHandle;
import com.dc.dcsdk.StreamClient;
import com.dc.dcsdk.VideoSize;

import java.util.Map;

/**
 * Only onBytes, onInfo, onFailure and onDuration must be implemented; the other callbacks default
 * to doing nothing.
 */
public interface SessionListener {
    default void onStarted(StreamClient client) {}

    void onBytes(StreamClient client, long bytes);

    void onInfo(StreamClient client, PlaybackState state);

    void onFailure(StreamClient client, DCLiveError error);

    /**
     * Retrying is allowed unless an implementation overrides this.
     */
    default boolean shouldRetry(StreamClient client, LeaseHandle error) {return  true;}

    default void onProgress(StreamClient client, float progress) {}

    default void onOptions(StreamClient client, VideoSize videoSize) {}


    void onDuration(StreamClient client, long durationMs);


    default void onDetails(StreamClient client, boolean isVideo, String state, Map<String, String> headers) {}

    default void onMetrics(StreamClient client, DCLivePlayerStats stats) {}

    default void onHeaders(StreamClient client, Map<String, String> aliveParams) {}

    default void onStateChanged(StreamClient client, boolean isVideo, String isConnect) {}
}
