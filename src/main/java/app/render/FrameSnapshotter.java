/*
 * Contract for accepting frames, checking for a frame at a given time, and copying a frame into a
 * Bitmap.
 */
package app.render;

import android.graphics.Bitmap;

import com.dc.dcsdk.render.EglCore;

import app.stream.FrameParams;

public interface FrameSnapshotter {
    boolean getHasFrame(long frameTime);

    boolean offerFrame(FrameParams frame);

    EglCore getRenderer();

    void copyToBitmap(Bitmap bitmap);
}
