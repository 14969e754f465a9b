// Stand-in for WebRTC's org.webrtc.FrameEncryptor.
package org.webrtc;

public interface FrameEncryptor {
  long getNativeFrameEncryptor();
}
