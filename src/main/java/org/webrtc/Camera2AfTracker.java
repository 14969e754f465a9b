/*
 * Tracks one autofocus scan using a generation counter, so results from an earlier or cancelled
 * scan are ignored. beginScan returns the new generation; the caller passes it to onStartFrame
 * with the scan's first frame number, then to onResult with each later frame number and AF state
 * until a locked state ends the scan.
 */
package org.webrtc;

import androidx.annotation.Nullable;

final class Camera2AfTracker {
    static final int AF_MODE_AUTO = 1;
    static final int AF_MODE_CONTINUOUS_PICTURE = 4;
    static final int AF_MODE_CONTINUOUS_VIDEO = 3;
    static final int AF_STATE_ACTIVE_SCAN = 3;
    static final int AF_STATE_FOCUSED_LOCKED = 4;
    static final int AF_STATE_NOT_FOCUSED_LOCKED = 5;
    static final int RESUME_HOLD = -1;
    private int generation;
    private boolean scanning;
    private long startFrameNumber = -1;

    /**
     * Prefers continuous video (3) over continuous picture (4); a null array or one with neither
     * gives RESUME_HOLD. For example, {1, 4, 3} gives 3 and {1} gives -1.
     */
    public static int chooseResumeMode(@Nullable int[] iArr) {
        if (iArr == null) {
            return -1;
        }
        boolean z = false;
        for (int i : iArr) {
            if (i == 3) {
                return 3;
            }
            if (i == 4) {
                z = true;
            }
        }
        return z ? 4 : -1;
    }

    public int beginScan() {
        this.generation++;
        this.scanning = true;
        this.startFrameNumber = -1L;
        return this.generation;
    }

    public int generation() {
        return this.generation;
    }

    public void invalidate() {
        this.generation++;
        this.scanning = false;
        this.startFrameNumber = -1L;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public boolean onResult(int i, long j, @Nullable Integer num) {
        if (!this.scanning || i != this.generation || this.startFrameNumber < 0 || j < this.startFrameNumber || num == null) {
            return false;
        }
        if (num.intValue() != 4 && num.intValue() != 5) {
            return false;
        }
        this.scanning = false;
        return true;
    }

    public void onStartFrame(int i, long j) {
        // Only the first start frame of the current scan is kept; later calls are ignored.
        if (this.scanning && i == this.generation && this.startFrameNumber < 0) {
            this.startFrameNumber = j;
        }
    }
}
