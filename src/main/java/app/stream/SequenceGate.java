/*
 * Coordinates two events per sequence number, acknowledge and finish, which may arrive in either
 * order. Whichever arrives second returns true or false, and the first returns null. begin accepts
 * only a sequence at least as new as the current one. Calls for any other sequence are ignored.
 * Every method that changes state is synchronized on the instance.
 */
package app.stream;

// A result is given only once both acknowledge and finish have been seen for the current sequence.
public final class SequenceGate {
    public boolean requested;
    public boolean reported;
    public boolean suppressed;
    /**
     * Starts at Long.MIN_VALUE so that the first begin accepts any sequence.
     */
    public long sequence = Long.MIN_VALUE;

    public final synchronized void begin(long activeSequence, boolean activeRequestCanonical) {
        if (activeSequence < this.sequence) {
            return;
        }
        this.sequence = activeSequence;
        this.requested = false;
        // A non-canonical request starts already reported and suppressed, so its acknowledge
        // returns false at once without waiting for finish.
        this.reported = !activeRequestCanonical;
        this.suppressed = !activeRequestCanonical;
    }

    public final synchronized Boolean finish(long activeSequence, boolean suppress) {
        if (activeSequence != this.sequence) {
            return null;
        }
        this.reported = true;
        if (suppress) {
            this.suppressed = true;
        }
        if (this.requested) {
            // For example, begin(5, true), then acknowledge(5) returns null, then finish(5, false)
            // returns true. If suppress had been set, finish would return false.
            return Boolean.valueOf(!this.suppressed);
        }
        return null;
    }

    public final Boolean finishSuppressed(long activeSequence) {
        return finish(activeSequence, true);
    }

    public final synchronized Boolean acknowledge(long activeSequence) {
        if (activeSequence != this.sequence) {
            return null;
        }
        this.requested = true;
        if (this.reported) {
            return Boolean.valueOf(!this.suppressed);
        }
        return null;
    }

    public final synchronized void cancel(long activeSequence) {
        if (activeSequence == this.sequence) {
            // Only the acknowledge is withdrawn. A finish already seen stays recorded, so a new
            // acknowledge resolves at once.
            this.requested = false;
        }
    }
}
