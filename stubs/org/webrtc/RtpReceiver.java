// Stand-in for WebRTC's org.webrtc.RtpReceiver: there is no native receiver here, so the decryptor is only accepted.
package org.webrtc;

public class RtpReceiver {
  public void setFrameDecryptor(FrameDecryptor frameDecryptor) {}
}
