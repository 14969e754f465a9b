/*
 * Implements an audio source that captures nothing: create reports success, start and stop only
 * toggle a running flag, and the data callback given to start is ignored.
 */
package com.pedro.encoder.input.sources.audio;

import androidx.annotation.RequiresApi;

import com.pedro.encoder.input.audio.GetMicrophoneData;

@RequiresApi(21)
public final class NoAudioSource extends AudioSource {
    private boolean running;

    @Override // com.pedro.encoder.input.sources.audio.AudioSource
    public boolean create(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        // Ignores every setting and reports success, with no device opened.
        return true;
    }

    @Override // com.pedro.encoder.input.sources.audio.AudioSource
    public void start(GetMicrophoneData getMicrophoneData) {
        // The guard makes a repeated start harmless; no thread or callback is set up.
        if (!isRunning()) {
            this.running = true;
        }
    }

    @Override // com.pedro.encoder.input.sources.audio.AudioSource
    public void stop() {
        if (isRunning()) {
            this.running = false;
        }
    }

    @Override // com.pedro.encoder.input.sources.audio.AudioSource
    public boolean isRunning() {
        return this.running;
    }

    @Override // com.pedro.encoder.input.sources.audio.AudioSource
    public void release() {
    }
}
