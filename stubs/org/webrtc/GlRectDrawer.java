// Stand-in for WebRTC's org.webrtc.GlRectDrawer: a GL drawer that accepts each draw call and draws nothing (no GL here).
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
  @Override
  public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void release() {}
}
