// Stand-in for WebRTC's org.webrtc.RtpSender: there is no native sender here, so the encryptor is only accepted.
package org.webrtc;

public class RtpSender {
  public void setFrameEncryptor(FrameEncryptor frameEncryptor) {}
}
