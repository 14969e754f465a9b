// Stand-in for WebRTC's org.webrtc.PeerConnection: nothing in the tree opens one, so it has no media and its stats report holds no stats objects.
package org.webrtc;

import java.util.Collections;

public class PeerConnection {
  public void getStats(RTCStatsCollectorCallback callback) {
    callback.onStatsDelivered(new RTCStatsReport(System.nanoTime() / 1000, Collections.emptyMap()));
  }

  public void close() {}

  public void dispose() {}
}
