/*
 * Immutable pair of configured volume and mute flag with value equality; the effective volume is
 * zero while muted and the configured value otherwise.
 */
package app.stream;

public final class VolumeSnapshot {

    public final float configuredVolume;
    public final boolean muted;

    public VolumeSnapshot(float configuredVolume, boolean muted) {
        this.configuredVolume = configuredVolume;
        this.muted = muted;
    }

    public final float getConfiguredVolume() {
        return this.configuredVolume;
    }

    /**
     * Muting keeps the configured value: (0.8, true) reports 0.0 here but 0.8 from
     * getConfiguredVolume.
     */
    public final float getEffectiveVolume() {
        if (this.muted) {
            return 0.0f;
        }
        return this.configuredVolume;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VolumeSnapshot)) {
            return false;
        }
        VolumeSnapshot volumeSnapshot = (VolumeSnapshot) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with hashCode.
        return Float.compare(this.configuredVolume, volumeSnapshot.configuredVolume) == 0 && this.muted == volumeSnapshot.muted;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.muted) + (Float.hashCode(this.configuredVolume) * 31);
    }

    public final String toString() {
        float volume = this.configuredVolume;
        boolean isMuted = this.muted;
        StringBuilder sb = new StringBuilder("PlaybackVolumeSnapshot(configuredVolume=");
        sb.append(volume);
        sb.append(", muted=");
        sb.append(isMuted);
        sb.append(")");
        return sb.toString();
    }
}
