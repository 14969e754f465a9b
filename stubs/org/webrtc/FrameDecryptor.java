// Stand-in for WebRTC's org.webrtc.FrameDecryptor.
package org.webrtc;

public interface FrameDecryptor {
  long getNativeFrameDecryptor();
}
