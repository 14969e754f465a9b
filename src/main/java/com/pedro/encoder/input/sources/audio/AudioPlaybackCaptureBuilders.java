/*
 * Creates an Android AudioPlaybackCaptureConfiguration.Builder bound to the given MediaProjection
 * and returns it with no filters added, leaving all configuration to the caller.
 */
package com.pedro.encoder.input.sources.audio;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public abstract class AudioPlaybackCaptureBuilders {
    public static final AudioPlaybackCaptureConfiguration.Builder createPlaybackCaptureBuilder(MediaProjection mediaProjection) {
        AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        return builder;
    }
}
