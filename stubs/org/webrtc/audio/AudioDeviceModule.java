// Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule.
package org.webrtc.audio;

public interface AudioDeviceModule {
  long getNative(long webrtcEnvRef);

  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
