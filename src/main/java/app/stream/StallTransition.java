/*
 * Immutable pair of a buffering flag and a stall duration in milliseconds, equal only when both
 * values match.
 */
package app.stream;

public final class StallTransition {
    public final boolean buffering;
    public final long stalledForMs;

    public StallTransition(boolean buffering, long stalledForMs) {
        this.buffering = buffering;
        this.stalledForMs = stalledForMs;
    }

    public final boolean isBuffering() {
        return this.buffering;
    }

    public final long getStalledForMs() {
        return this.stalledForMs;
    }

    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }
        if (!(object instanceof StallTransition)) {
            return false;
        }
        StallTransition livePlaybackStallTransition = (StallTransition) object;
        if (this.buffering != livePlaybackStallTransition.buffering) {
            return false;
        }
        return this.stalledForMs == livePlaybackStallTransition.stalledForMs;
    }

    public int hashCode() {

        int bufferingHash = Boolean.hashCode(this.buffering);
        // Worked example: buffering true and 500 ms give 1231*31 + 500 = 38661.
        return bufferingHash * 31 + Long.hashCode(this.stalledForMs);
    }

    public String toString() {

        boolean buffering = this.buffering;
        long stalledForMs = this.stalledForMs;
        // The output is labelled LivePlaybackStallTransition, which is the text to search for in
        // logs.
        return "LivePlaybackStallTransition(buffering=" + buffering + ", stalledForMs=" + stalledForMs + ")";
    }
}
