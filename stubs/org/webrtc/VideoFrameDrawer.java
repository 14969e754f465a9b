// Stand-in for WebRTC's org.webrtc.VideoFrameDrawer: hands a texture frame to the given drawer; I420 frames need a GL upload and are not drawn.
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {
  public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) return;
    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
    // The frame's rotation never enters this matrix, while WebRTC rotates the texture by it.
    Matrix matrix = new Matrix(buffer.getTransformMatrix());
    if (additionalRenderMatrix != null) matrix.preConcat(additionalRenderMatrix);
    float[] texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    if (buffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
      drawer.drawOes(buffer.getTextureId(), texMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
          viewportX, viewportY, viewportWidth, viewportHeight);
    } else {
      drawer.drawRgb(buffer.getTextureId(), texMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
          viewportX, viewportY, viewportWidth, viewportHeight);
    }
  }

  /**
   * Empty here, while WebRTC frees its uploaded textures.
   */
  public void release() {}
}
