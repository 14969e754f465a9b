/*
 * Holds one immutable snapshot of playback speed, tier, latency, buffering and video and audio
 * cache depths, with value equality over all seven fields. Every field is final and set once in
 * the constructor. equals, hashCode and toString all cover the same fields, so a new field has to
 * be added to each of them and to the constructor.
 */
package app.stream;

public final class LatencyChasingUpdate {
    public final float getSpeed() {
        return this.speed;
    }
    public final float speed;
    public final int tier;
    public final long latencyMs;
    public final boolean buffering;
    public final boolean firstFrameRendered;
    public final long videoCachedMs;
    public final long audioCachedMs;

    public LatencyChasingUpdate(float speed, int tier, long latencyMs, boolean buffering, boolean firstFrameRendered, long videoCachedMs, long audioCachedMs) {
        this.speed = speed;
        this.tier = tier;
        this.latencyMs = latencyMs;
        this.buffering = buffering;
        this.firstFrameRendered = firstFrameRendered;
        this.videoCachedMs = videoCachedMs;
        this.audioCachedMs = audioCachedMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LatencyChasingUpdate)) {
            return false;
        }
        LatencyChasingUpdate that = (LatencyChasingUpdate) other;
        // Float.compare is used instead of == so that two NaN speeds count as equal and 0.0f
        // differs from -0.0f, which keeps equals consistent with Float.hashCode.
        return Float.compare(this.speed, that.speed) == 0
                && this.tier == that.tier
                && this.latencyMs == that.latencyMs
                && this.buffering == that.buffering
                && this.firstFrameRendered == that.firstFrameRendered
                && this.videoCachedMs == that.videoCachedMs
                && this.audioCachedMs == that.audioCachedMs;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash in declaration order with multiplier 31, so any int overflow
        // simply wraps.
        return (((((Float.hashCode(speed) * 31 + Integer.hashCode(tier)) * 31 + Long.hashCode(latencyMs)) * 31
                + Boolean.hashCode(buffering)) * 31 + Boolean.hashCode(firstFrameRendered)) * 31
                + Long.hashCode(videoCachedMs)) * 31 + Long.hashCode(audioCachedMs);
    }

    @Override
    public String toString() {
        // The printed label is DCLatencyChasingUpdate rather than the class name, so searches in
        // logs must use that label.
        return "DCLatencyChasingUpdate(speed=" + speed + ", tier=" + tier + ", latencyMs=" + latencyMs + ", buffering=" + buffering
                + ", firstFrameRendered=" + firstFrameRendered + ", videoCachedMs=" + videoCachedMs + ", audioCachedMs=" + audioCachedMs + ")";
    }
}
