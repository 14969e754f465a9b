/*
 * Counts reconnect failures against a limit, and clears them once playback has stayed healthy for
 * a set number of consecutive samples. recordFailure raises the count and restarts the stable
 * streak. checkStable is fed stats samples and calls reset when the streak reaches requiredStable.
 * The class holds no locks, so concurrent callers must coordinate outside it.
 */
package app.stream;

public final class ReconnectTracker {
    public final int maxFailures;
    public final int requiredStable;
    public int failureCount;
    public int stableCount;
    public PlaybackStats lastStats;

    public ReconnectTracker(int maxFailures, int requiredStable) {
        this.maxFailures = maxFailures;
        this.requiredStable = requiredStable;
    }

    public final boolean isExhausted() {
        // With maxFailures of zero or less, this reports exhausted before any failure is recorded.
        return this.failureCount >= this.maxFailures;
    }

    public final int getFailureCount() {
        return this.failureCount;
    }

    public final void recordFailure() {
        this.failureCount++;
        this.stableCount = 0;
    }

    // After a failure, counts consecutive progressing samples and resets once requiredStable is reached.
    public final boolean checkStable(PlaybackStats stats, long frozenSessionId, boolean transitionInProgress, long windowMs) {
        PlaybackStats previous = this.lastStats;
        this.lastStats = stats;
        // With no failures there is nothing to clear, but the sample is still stored so that the
        // next call has a baseline.
        if (this.failureCount == 0) {
            this.stableCount = 0;
            return false;
        }
        // Progress needs a previous sample from the same session with more frames or a later
        // position, so the first sample after a reset never counts.
        boolean progressed = previous != null && previous.getSessionId() == stats.getSessionId() && (stats.getFrameCount() > previous.getFrameCount() || stats.getPositionMs() > previous.getPositionMs());
        // Any disqualifier restarts the streak. For example, with requiredStable 3, two good
        // samples followed by one whose stallMs exceeds windowMs drop the count back to 0.
        if (transitionInProgress || stats.getSessionId() != frozenSessionId || !stats.isPrepared() || !stats.isPlaying() || !progressed || stats.getStallMs() > windowMs) {
            this.stableCount = 0;
            return false;
        }
        this.stableCount++;
        if (this.stableCount < this.requiredStable) {
            return false;
        }
        // reset also clears lastStats, so the next check after a success starts without a
        // baseline.
        reset();
        return true;
    }

    public final void reset() {
        this.failureCount = 0;
        this.stableCount = 0;
        this.lastStats = null;
    }
}
