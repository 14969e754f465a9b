// Stand-in for WebRTC's org.webrtc.audio.WebRtcAudioManager: the device's native output sample rate.
package org.webrtc.audio;

import android.media.AudioManager;

class WebRtcAudioManager {
  private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

  static int getSampleRate(AudioManager audioManager) {
    String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    return rate == null ? DEFAULT_SAMPLE_RATE_HZ : Integer.parseInt(rate);
  }
}
