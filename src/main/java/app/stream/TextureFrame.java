/*
 * Captures a WebRTC texture buffer's size, texture id and converted transform matrix, and holds a
 * reference to the buffer until release is called.
 */
package app.stream;

import com.dc.dcsdk.LeaseHandle;

import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

public final class TextureFrame implements LeaseHandle.Releasable {
    public final VideoFrame.TextureBuffer buffer;
    public final int textureId;
    public final int width;
    public final int height;
    public final float[] transformMatrix;

    public TextureFrame(final VideoFrame.TextureBuffer buffer) {
        buffer.getClass();
        this.buffer = buffer;
        // This retain must be balanced by exactly one release(); otherwise the buffer stays
        // referenced.
        buffer.retain();
        this.width = buffer.getWidth();
        this.height = buffer.getHeight();
        this.textureId = buffer.getTextureId();
        // The matrix is converted once here, so readers get a plain float array.
        float[] transformMatrix2 = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.getTransformMatrix());
        transformMatrix2.getClass();
        this.transformMatrix = transformMatrix2;
    }

    @Override
    public void release() {
        this.buffer.release();
    }
}
