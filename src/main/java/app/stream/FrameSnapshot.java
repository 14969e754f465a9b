/*
 * Captures crop height, offsets and the matrix from frame parameters when built; its release hook
 * is empty, so releasing a lease on it has no effect here.
 */
package app.stream;

import com.dc.dcsdk.LeaseHandle;

public final class FrameSnapshot implements LeaseHandle.Releasable {

    public final int height;
    public final int offsetY;
    public final int offsetX;
    public final float[] matrix;

    public FrameSnapshot(FrameParams frameParams) {
        frameParams.getClass();
        this.height = frameParams.getCropHeight();
        this.offsetY = frameParams.getOffsetY();
        this.offsetX = frameParams.getOffsetX();
        this.matrix = frameParams.getMatrix();
    }

    @Override
    public void release() {
    }
}
