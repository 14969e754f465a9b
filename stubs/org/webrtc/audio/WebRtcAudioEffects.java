// Stand-in for WebRTC's org.webrtc.audio.WebRtcAudioEffects (with the fork's state readers): attaches the platform echo canceller and noise suppressor to a capture session.
package org.webrtc.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

class WebRtcAudioEffects {
  private boolean shouldEnableAec;
  private boolean shouldEnableNs;
  private AcousticEchoCanceler aec;
  private NoiseSuppressor ns;

  void setAEC(boolean enable) {
    shouldEnableAec = enable;
  }

  void setNS(boolean enable) {
    shouldEnableNs = enable;
  }

  void enable(int audioSession) {
    if (AcousticEchoCanceler.isAvailable()) {
      aec = AcousticEchoCanceler.create(audioSession);
      if (aec != null) aec.setEnabled(shouldEnableAec);
    }
    if (NoiseSuppressor.isAvailable()) {
      ns = NoiseSuppressor.create(audioSession);
      if (ns != null) ns.setEnabled(shouldEnableNs);
    }
  }

  /** -1 without the effect, else 1 when it is on and 0 when off. */
  int aecState() {
    return state(aec);
  }

  int nsState() {
    return state(ns);
  }

  private static int state(AudioEffect effect) {
    return effect == null ? -1 : effect.getEnabled() ? 1 : 0;
  }

  void release() {
    if (aec != null) aec.release();
    aec = null;
    if (ns != null) ns.release();
    ns = null;
  }
}
