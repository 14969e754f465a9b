/*
 * Turns a normalized point and a size fraction into metering rectangles, either in Camera1's fixed
 * -1000..1000 space or inside the Camera2 active array after cropping it to the capture aspect
 * ratio. Both paths clamp the point to 0..1, cap the fraction at 1, keep each side at least 1, and
 * shift the box to stay in bounds. Results are {left, top, right, bottom}, or null for non-finite
 * input or a non-positive fraction.
 */
package org.webrtc;

import androidx.annotation.Nullable;

final class CameraMeteringMath {
    private static final int CAMERA1_MAX = 1000;
    private static final int CAMERA1_MIN = -1000;
    static final float DEFAULT_REGION_FRACTION = 0.15f;

    private CameraMeteringMath() {
    }

    private static boolean isFinite(float f) {
        return !Float.isNaN(f) && !Float.isInfinite(f);
    }

    /**
     * Compares aspect ratios by cross-multiplying in long so large sizes cannot overflow. For
     * example, array 0,0,4000,3000 with capture 1920x1080 gives 4000*1080 < 3000*1920, so height
     * becomes 4000*1080/1920 = 2250 and top becomes 375, giving {0, 375, 4000, 2625}.
     */
    @Nullable
    public static int[] effectiveFov(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i3 - i;
        int i8 = i4 - i2;
        if (i7 <= 0 || i8 <= 0 || i5 <= 0 || i6 <= 0) {
            return null;
        }
        long j = i7;
        long j2 = i8;
        long j3 = i6;
        long j4 = i5;
        // Crop the active array to the capture aspect ratio, keeping it centred.
        if (j * j3 > j2 * j4) {
            i7 = (int) Math.round((double) j2 * j4 / j3);
        } else if (j * j3 < j2 * j4) {
            i8 = (int) Math.round((double) j * j3 / j4);
        }
        int i9 = i + ((i3 - i) - i7) / 2;
        int i10 = i2 + ((i4 - i2) - i8) / 2;
        return new int[]{i9, i10, i9 + i7, i10 + i8};
    }

    /**
     * For example, point (0.5, 0.5) with fraction 0.15 maps to centre (0, 0) and side 300, giving
     * {-150, -150, 150, 150}.
     */
    @Nullable
    public static int[] camera1Area(float f, float f2, float f3) {
        if (!isFinite(f) || !isFinite(f2) || !isFinite(f3) || f3 <= 0.0f) {
            return null;
        }
        double clamp01 = (clamp01(f) * 2000.0d) + CAMERA1_MIN;
        double clamp012 = (clamp01(f2) * 2000.0d) + CAMERA1_MIN;
        int round = Math.round(Math.min(f3, 1.0f) * 2000.0f);
        return placeInside(clamp01, clamp012, Math.max(1, Math.min(2000, round)), Math.max(1, Math.min(2000, round)), -1000, -1000, 1000, 1000);
    }

    /**
     * Takes the capture width and height first, then the active array edges; effectiveFov expects
     * them in the reverse order, with the array first.
     */
    @Nullable
    public static int[] camera2Region(float f, float f2, int i, int i2, int i3, int i4, int i5, int i6, float f3) {
        if (!isFinite(f) || !isFinite(f2) || !isFinite(f3) || f3 <= 0.0f) {
            return null;
        }
        int[] effectiveFov = effectiveFov(i3, i4, i5, i6, i, i2);
        if (effectiveFov == null) {
            return null;
        }
        int i7 = effectiveFov[2];
        int i8 = effectiveFov[0];
        int i9 = i7 - i8;
        int i10 = effectiveFov[3] - effectiveFov[1];
        return placeInside(i8 + (clamp01(f) * i9), effectiveFov[1] + (clamp01(f2) * i10), Math.max(1, Math.min(i9, Math.round(Math.min(f3, 1.0f) * i9))), Math.max(1, Math.min(i10, Math.round(Math.min(f3, 1.0f) * i10))), effectiveFov[0], effectiveFov[1], effectiveFov[2], effectiveFov[3]);
    }

    private static double clamp01(float f) {
        return Math.max(0.0f, Math.min(1.0f, f));
    }

    /**
     * Centres a box on the point, then clamps its left and top so the whole box fits. For example,
     * a centre of 1000 with side 300 gives left 850, which is clamped to 1000-300 = 700.
     */
    private static int[] placeInside(double d, double d2, int i, int i2, int i3, int i4, int i5, int i6) {
        int round = (int) Math.round(d - (i / 2.0d));
        int round2 = (int) Math.round(d2 - (i2 / 2.0d));
        int max = Math.max(i3, Math.min(round, i5 - i));
        int max2 = Math.max(i4, Math.min(round2, i6 - i2));
        return new int[]{max, max2, max + i, max2 + i2};
    }
}
