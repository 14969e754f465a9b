// Stand-in for WebRTC's org.webrtc.audio.WebRtcAudioTrack (the fork's 7-argument form and playout members): playout is started only by the native side, which is not here, so playout stays idle with no device.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

class WebRtcAudioTrack {
  WebRtcAudioTrack(Context context, AudioManager audioManager, AudioAttributes audioAttributes,
      Object errorCallback, Object stateCallback, boolean useLowLatency, boolean enableVolumeLogger) {}

  void enableRecoveryMode() {}

  void setSpeakerMute(boolean mute) {}

  boolean shutdownPlayout(long timeoutMs) {
    return true;
  }

  boolean isPlayoutIdle() {
    return true;
  }

  AudioDeviceInfo getRoutedOutputDevice() {
    return null;
  }

  boolean requestPlayoutRecovery() {
    return false;
  }

  void setPlayoutHealthListener(RtcAudioDeviceModule.PlayoutHealthListener listener) {}

  RtcAudioDeviceModule.PlayoutDelayDiag playoutDelayDiag() {
    return null;
  }

  void setPlayoutFaultInjector(RtcAudioDeviceModule.PlayoutFaultInjector injector) {}

  long deviceInstalls() {
    return 0;
  }

  long deviceCreations() {
    return 0;
  }
}
