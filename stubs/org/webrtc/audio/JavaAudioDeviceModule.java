// Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule: whether the device offers the built-in echo canceller and noise suppressor, asked of android.media.audiofx.
package org.webrtc.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class JavaAudioDeviceModule {
  public static boolean isBuiltInAcousticEchoCancelerSupported() {
    return AcousticEchoCanceler.isAvailable();
  }

  public static boolean isBuiltInNoiseSuppressorSupported() {
    return NoiseSuppressor.isAvailable();
  }
}
