// Stand-in for WebRTC's org.webrtc.RendererCommon: the drawer and event interfaces, the scaling types and the matrix conversion.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public interface GlDrawer {
    void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
        int viewportY, int viewportWidth, int viewportHeight);

    void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
        int viewportY, int viewportWidth, int viewportHeight);

    void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
        int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void release();
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  /** The 3x3 android.graphics.Matrix as a column-major 4x4 OpenGL matrix. */
  public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
    float[] v = new float[9];
    matrix.getValues(v);
    return new float[] {
        v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], 0, v[Matrix.MPERSP_0],
        v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], 0, v[Matrix.MPERSP_1],
        0, 0, 1, 0,
        v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0, v[Matrix.MPERSP_2]};
  }
}
