/*
 * Keeps the volume and mute flag under one lock, and each call returns a consistent snapshot of
 * both.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public final class VolumeState {
    public final Object lock = new Object();

    public float volume = 1.0f;

    public boolean muted = false;

    public final VolumeSnapshot setVolume(float newVolume) {
        synchronized (lock) {
            // 检查 NaN 和无穷大
            if (Math.abs(newVolume) <= Float.MAX_VALUE) { // 排除 NaN 和无穷大
                // Values are clamped to the range 0 to 1. For example, 1.5 becomes 1.0 and -0.2
                // becomes 0.0.
                volume = RangesKt.coerceIn(newVolume, 0.0f, 1.0f);
                return createSnapshot();
            }
            return createSnapshot();
        }
    }

    public final VolumeSnapshot setMuted(boolean isMuted) {
        synchronized (lock) {
            muted = isMuted;
            return createSnapshot();
        }
    }

    public final VolumeSnapshot snapshot() {
        synchronized (lock) {
            return createSnapshot();
        }
    }

    /**
     * Takes no lock itself. The other methods call it while holding the lock.
     */
    public final VolumeSnapshot createSnapshot() {
        return new VolumeSnapshot(volume, muted);
    }


}
