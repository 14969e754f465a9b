// Stand-in for WebRTC's org.webrtc.VideoSink.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
