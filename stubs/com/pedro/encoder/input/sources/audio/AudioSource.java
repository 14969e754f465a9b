// Stand-in for RootEncoder's com.pedro.encoder.input.sources.audio.AudioSource: the base the tree's audio sources implement.
package com.pedro.encoder.input.sources.audio;

import com.pedro.encoder.input.audio.GetMicrophoneData;

public abstract class AudioSource {
  public abstract boolean create(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor);

  public abstract void start(GetMicrophoneData getMicrophoneData);

  public abstract void stop();

  public abstract boolean isRunning();

  public abstract void release();
}
