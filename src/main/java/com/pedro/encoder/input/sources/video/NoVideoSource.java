/*
 * Implements a video source that produces no frames: create reports success, start stores the
 * given SurfaceTexture through the base class and sets a running flag, and stop clears it.
 */
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

import androidx.annotation.RequiresApi;

@RequiresApi(21)
public final class NoVideoSource extends VideoSource {
    private boolean running;

    @Override // com.pedro.encoder.input.sources.video.VideoSource
    public boolean create(int width, int height, int fps, int rotation) {
        return true;
    }

    @Override // com.pedro.encoder.input.sources.video.VideoSource
    public void start(SurfaceTexture surfaceTexture) {
        // Stored on every call, even when already running, so a repeated start replaces the
        // texture.
        setSurfaceTexture(surfaceTexture);
        if (!isRunning()) {
            this.running = true;
        }
    }

    @Override // com.pedro.encoder.input.sources.video.VideoSource
    public void stop() {
        if (isRunning()) {
            this.running = false;
        }
    }

    @Override // com.pedro.encoder.input.sources.video.VideoSource
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Frees nothing and leaves both the running flag and the stored texture unchanged.
     */
    @Override // com.pedro.encoder.input.sources.video.VideoSource
    public void release() {
    }
}
