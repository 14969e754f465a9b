/*
 * Callbacks for a streaming client. Start, progress, option, detail, metrics, header and state
 * events have no-op defaults. Bytes, info, failure and duration events must be implemented.
 */
package app.stream;

import com.dc.dcsdk.LeaseHandle;
import com.dc.dcsdk.DcClient;
import com.dc.dcsdk.VideoSize;

import java.util.Map;

public interface SessionListener {
    default void onStarted(DcClient client) {}

    void onBytes(DcClient client, long bytes);

    void onInfo(DcClient client, PlaybackState state);

    void onFailure(DcClient client, DCLiveError error);

    /**
     * By default every failure is allowed to retry.
     */
    default boolean shouldRetry(DcClient client, LeaseHandle error) {return  true;}

    default void onProgress(DcClient client, float progress) {}

    default void onOptions(DcClient client, VideoSize videoSize) {}


    void onDuration(DcClient client, long durationMs);


    default void onDetails(DcClient client, boolean isVideo, String state, Map<String, String> headers) {}

    default void onMetrics(DcClient client, DCLivePlayerStats stats) {}

    default void onHeaders(DcClient client, Map<String, String> aliveParams) {}

    default void onStateChanged(DcClient client, boolean isVideo, String isConnect) {}
}
