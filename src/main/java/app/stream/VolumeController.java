/*
 * Keeps a muted flag and a volume in 0..1 under one lock, and every public method returns a
 * snapshot taken under that lock. A new controller starts at full volume, unmuted.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public final class VolumeController {
    public boolean muted;
    public float volume;
    public final Object lock;

    public VolumeController() {

        this.lock = (new Object());
        this.volume = 1.0F;
    }

    public final VolumeSnapshot setMuted(boolean muted) {
        synchronized (this.lock) {
            this.muted = muted;
            return this.buildState();
        }
    }

    public final VolumeSnapshot setVolume(float newVolume) {
        synchronized (this.lock) {
            // NaN or infinite input changes nothing and just reports the current state.
            if (!Float.isFinite(newVolume)) {
                return this.buildState();
            }
            float clampedValue = RangesKt.coerceIn(newVolume, 0.0F, 1.0F);


            // Zero mutes but keeps the old level, so unmuting restores it: at 0.6, setVolume(0)
            // gives 0.6 muted, while setVolume(2.5) gives 1.0 unmuted.
            if(clampedValue == 0.0F) {
                this.muted = true;
            } else {
                this.volume = clampedValue;
                this.muted = false;
            }
            return this.buildState();
        }
    }

    public final VolumeSnapshot snapshot() {
        synchronized (this.lock) {
            return this.buildState();
        }
    }


    /**
     * Takes no lock itself; call it only while holding lock, as the other methods here do.
     */
    public final VolumeSnapshot buildState() {
        float volume = this.volume;
        return new VolumeSnapshot(volume, this.muted);
    }

}
