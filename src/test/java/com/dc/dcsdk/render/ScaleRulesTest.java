/*
 * Checks the scaling arithmetic of the texture view's measuring and of the GL layout and snapshot
 * helpers. Fit scales the displayed frame by the smaller of the width and height ratios, and fill
 * scales it by the larger. A quarter turn swaps the frame's sides, and a pixel aspect stretches
 * its width. For snapshots, fit letterboxes the frame inside the output, and fill crops the
 * texture evenly on both sides.
 */
package com.dc.dcsdk.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import com.dc.dcsdk.widget.AspectRatioTextureView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaleRulesTest {
    private static int[] measure(AspectRatioTextureView view, int width, int height) {
        // Both sides are offered EXACTLY, yet the view may answer with a larger size, as the fill
        // case shows. The measured size returned is therefore the size the view chose.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void textureViewSizesItselfByTheFrameAspect() {
        AspectRatioTextureView view = new AspectRatioTextureView(RuntimeEnvironment.getApplication());
        // Without a frame the view takes the space it is offered.
        assertArrayEquals(new int[] {1080, 1920}, measure(view, 1080, 1920));
        view.setFrameAndRotation(1280, 720, 0, 0, 0);
        view.setScalePolicy(new ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FIT));
        // A 1280x720 frame in 1080x1920 uses min(1080/1280, 1920/720) = 0.84375, giving 1080 by
        // 607.5, which measures as 608.
        assertArrayEquals(new int[] {1080, 608}, measure(view, 1080, 1920));
        view.setScalePolicy(new ScaleSupport.ScalePolicy.ModePolicy(ScaleSupport.ScaleMode.FILL));
        // Fill uses the larger ratio, 1920/720 = 2.667, giving 1280 × 2.667 = 3413 by 1920. The
        // width overflows the offer.
        assertArrayEquals(new int[] {3413, 1920}, measure(view, 1080, 1920));
        // A quarter turn shows the frame transposed; an explicit ratio overrides the frame's.
        view.setFrameAndRotation(1280, 720, 0, 0, 90);
        // At 90 degrees the frame counts as 720x1280. The factor is 1.5 both ways, so the result
        // is exactly 1080x1920.
        assertArrayEquals(new int[] {1080, 1920}, measure(view, 1080, 1920));
        view.setFrameAndRotation(1280, 720, 1, 1, 0);
        // Fill is still the policy, so a square shape must be 1920 on both sides to cover the
        // 1920-tall space.
        assertArrayEquals(new int[] {1920, 1920}, measure(view, 1080, 1920));
        // Filling the container ignores the frame.
        view.setFillsContainer$DCSDK_release(true);
        assertArrayEquals(new int[] {1080, 1920}, measure(view, 1080, 1920));
    }

    @Test
    public void glLayoutFitsOrFillsTheDisplayedFrame() {
        ScalePolicy.Layout fit = ScalePolicy.INSTANCE.computeLayout(1280, 720, 0, 0, 0, 1080, 1920, ScaleSupport.ScaleMode.FIT);
        assertEquals(1080f, fit.getContentWidth(), 0.01f);
        assertEquals(607.5f, fit.getContentHeight(), 0.01f);
        ScalePolicy.Layout fill = ScalePolicy.INSTANCE.computeLayout(1280, 720, 0, 0, 0, 1080, 1920, ScaleSupport.ScaleMode.FILL);
        assertEquals(3413.33f, fill.getContentWidth(), 0.01f);
        // Under fill the factor comes from the height, so the content is exactly as tall as the
        // view and the vertical scale is 1.
        assertEquals(1f, fill.getScaleY(), 0.001f);
        // Rotated by 90, the frame is portrait and fills the portrait view exactly.
        ScalePolicy.Layout rotated = ScalePolicy.INSTANCE.computeLayout(1280, 720, 0, 0, 270, 1080, 1920, ScaleSupport.ScaleMode.FIT);
        // At 270 degrees the 720x1280 frame scales by 1.5 both ways into 1080x1920. The content
        // equals the view, so both scales are 1.
        assertEquals(1f, rotated.getScaleX(), 0.001f);
        assertEquals(1f, rotated.getScaleY(), 0.001f);
        // Anamorphic 720x576 at 64:45 displays as 1024x576, i.e. 16:9.
        ScalePolicy.Layout anamorphic = ScalePolicy.INSTANCE.computeLayout(720, 576, 64, 45, 0, 1920, 1080, ScaleSupport.ScaleMode.FIT);
        // The width is stretched by 64/45: 720 × 64 / 45 = 1024. The resulting 1024x576 then
        // scales by 1.875 both ways into 1920x1080.
        assertEquals(1920f, anamorphic.getContentWidth(), 0.01f);
        assertEquals(1080f, anamorphic.getContentHeight(), 0.01f);
        // A zero frame width yields no layout at all, so callers of computeLayout must handle
        // null.
        assertNull(ScalePolicy.INSTANCE.computeLayout(0, 720, 0, 0, 0, 1080, 1920, ScaleSupport.ScaleMode.FIT));
        // The quad is turned clockwise: a quarter turn maps x to -y.
        assertArrayEquals(new float[] {0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f},
                ScalePolicy.INSTANCE.positionMatrix(450, 1f, 1f), 0f);
    }

    @Test
    public void snapshotViewportLetterboxesForFitAndCropsForFill() {
        // Under fit, 1600x900 halves into 800x450 and is centred vertically at (800 - 450) / 2 =
        // 175, with no crop.
        assertEquals(new ScalePolicy.Viewport(0, 175, 800, 450, 1f, 1f),
                ScalePolicy.INSTANCE.viewportFor(1600, 900, 800, 800, ScaleSupport.ScaleMode.FIT));
        ScalePolicy.Viewport fill = ScalePolicy.INSTANCE.viewportFor(1600, 900, 800, 800, ScaleSupport.ScaleMode.FILL);
        assertEquals(800, fill.getViewportWidth());
        // Under fill, the height scales to 800, so the width would be 1422. Only 800 / 1422.2 =
        // 0.5625 of the texture width is shown. Index 12 of the column-major texture matrix is its
        // x offset.
        assertEquals(0.5625f, fill.getCropX(), 0.0001f);
        assertEquals(1f, fill.getCropY(), 0.0001f);
        // The crop is centred: the texture starts at (1 - 0.5625) / 2.
        assertEquals(0.21875f, fill.texMatrix()[12], 0.0001f);
    }
}
