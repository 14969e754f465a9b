// Stand-in for WebRTC's org.webrtc.AudioTrack: there is no native track here, so its handle is 0.
package org.webrtc;

public class AudioTrack {
  long getNativeAudioTrack() {
    return 0;
  }
}
