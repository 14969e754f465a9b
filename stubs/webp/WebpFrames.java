/* Stand-in for the animated-WebP decoder library the tree names webp.* (its maker is not named in the tree; no registry serves it): the decoded animation, here its first frame. */
package webp;

import android.graphics.Bitmap;

public class WebpFrames {
    final Bitmap firstFrame;

    WebpFrames(Bitmap firstFrame) {
        this.firstFrame = firstFrame;
    }
}
