/*
 * Fits content of a given width-to-height ratio inside a viewport, returning a centered rectangle
 * that keeps one dimension full and shrinks the other.
 */
package com.pedro.encoder.input.gl.render;

import kotlin.ranges.RangesKt;

public final class SourceAspectFit {
    public static final SourceAspectFit INSTANCE = new SourceAspectFit();

    private SourceAspectFit() {
    }

    // Returns {x, y, width, height} of the centered area that keeps the source aspect ratio.
    public static final int[] viewport(int viewportWidth, int viewportHeight, float sourceAspect) {
        int viewportWidth2;
        int viewportHeight2;
        // Rejects non-positive sizes and an aspect that is zero, negative, infinite or NaN.
        if (viewportWidth <= 0 || viewportHeight <= 0 || !(Math.abs(sourceAspect) <= 3.4028235E38f) || sourceAspect <= 0.0f) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        double viewportAspect = (double) viewportWidth / viewportHeight;
        if (sourceAspect < viewportAspect) {
            // Narrower content keeps full height: a 1920x1080 viewport with aspect 1.0 gives width
            // 1080, clamped to at least 1.
            viewportWidth2 = RangesKt.coerceIn((int) (viewportHeight * sourceAspect), 1, viewportWidth);
        } else {
            viewportWidth2 = viewportWidth;
        }
        if (sourceAspect > viewportAspect) {
            viewportHeight2 = RangesKt.coerceIn((int) (viewportWidth / sourceAspect), 1, viewportHeight);
        } else {
            viewportHeight2 = viewportHeight;
        }
        // Here x = (1920 - 1080) / 2 = 420; halving floors, so an odd spare pixel lands on the
        // right or bottom.
        int x = (viewportWidth - viewportWidth2) / 2;
        int y = (viewportHeight - viewportHeight2) / 2;
        return new int[]{x, y, viewportWidth2, viewportHeight2};
    }
}
