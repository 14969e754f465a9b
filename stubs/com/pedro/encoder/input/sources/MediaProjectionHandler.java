// Stand-in for RootEncoder's com.pedro.encoder.input.sources.MediaProjectionHandler: holds the shared MediaProjection.
package com.pedro.encoder.input.sources;

import android.media.projection.MediaProjection;

public final class MediaProjectionHandler {
  private static volatile MediaProjection mediaProjection;

  private MediaProjectionHandler() {}

  public static void setMediaProjection(MediaProjection projection) {
    mediaProjection = projection;
  }
}
