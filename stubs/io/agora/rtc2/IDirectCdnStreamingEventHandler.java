/* Stand-in for Agora RTC (io.agora.rtc2): the handler of a direct CDN push. */
package io.agora.rtc2;

public interface IDirectCdnStreamingEventHandler {
    void onDirectCdnStreamingStateChanged(DirectCdnStreamingState state, DirectCdnStreamingError error, String message);

    void onDirectCdnStreamingStats(DirectCdnStreamingStats stats);
}
