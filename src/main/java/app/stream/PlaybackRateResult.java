/*
 * Immutable pair of a rate status and the current playback rate, with value equality.
 */
package app.stream;

public final class PlaybackRateResult {
    public final PlaybackRateStatus status;
    public final float currentRate;

    public PlaybackRateResult(PlaybackRateStatus status, float currentRate) {
        this.status = status;
        this.currentRate = currentRate;
    }

    public final PlaybackRateStatus getStatus() {
        return this.status;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlaybackRateResult)) return false;

        PlaybackRateResult that = (PlaybackRateResult) other;
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0. This matches
        // Float.hashCode below, so equal results hash alike.
        return this.status == that.status &&
                Float.compare(this.currentRate, that.currentRate) == 0;
    }

    @Override
    public int hashCode() {
        return this.status.hashCode() * 31 + Float.hashCode(this.currentRate);
    }

    @Override
    public String toString() {
        return "PlaybackRateBackendResult(status=" + this.status + ", currentRate=" + this.currentRate + ")";
    }
}
