// Stand-in for RootEncoder's com.pedro.encoder.input.sources.video.VideoSource: the base the tree's video sources implement, with the size and rotation they read and the surface texture they set.
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;
import com.pedro.encoder.input.sources.OrientationConfig;

public abstract class VideoSource {
  protected int width;
  protected int height;
  protected int rotation;
  protected SurfaceTexture surfaceTexture;

  public abstract boolean create(int width, int height, int fps, int rotation);

  public abstract void start(SurfaceTexture surfaceTexture);

  public abstract void stop();

  public abstract boolean isRunning();

  public abstract void release();

  public OrientationConfig getOrientationConfig() {
    return new OrientationConfig();
  }

  protected void setSurfaceTexture(SurfaceTexture surfaceTexture) {
    this.surfaceTexture = surfaceTexture;
  }
}
