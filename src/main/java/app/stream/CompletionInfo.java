/*
 * Immutable value recording why playback completed, with the position and duration in milliseconds
 * at that moment, plus value-based equality, hashing and a readable text form.
 */
package app.stream;

public final class CompletionInfo {

    public final CompletionReason reason;
    public final long positionMs;
    public final long durationMs;

    public CompletionInfo(CompletionReason reason, long positionMs, long durationMs) {
        // A null reason fails here with NullPointerException, so equals and hashCode can use the
        // field without null checks.
        reason.getClass();
        this.reason = reason;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final CompletionReason getReason() {
        return this.reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletionInfo)) {
            return false;
        }
        CompletionInfo completionInfo = (CompletionInfo) obj;
        // Reasons are compared by identity, not equals, so two distinct but equal reason objects
        // make the infos unequal.
        if (this.reason != completionInfo.reason) {
            return false;
        }
        if (this.positionMs != completionInfo.positionMs) {
            return false;
        }
        return this.durationMs == completionInfo.durationMs;
    }

    public final int hashCode() {
        // Folds reason, position and duration in that order with multiplier 31, so infos equal
        // under equals get equal hashes.
        return Long.hashCode(this.durationMs) + ((Long.hashCode(this.positionMs) + (this.reason.hashCode() * 31)) * 31);
    }

    public final String toString() {
        CompletionReason reason = this.reason;
        long positionMs = this.positionMs;
        long durationMs = this.durationMs;
        StringBuilder sb = new StringBuilder();
        sb.append("DCVodCompletionInfo(reason=");
        sb.append(reason);
        sb.append(", positionMs=");
        sb.append(positionMs);
        sb.append(", durationMs=");
        sb.append(durationMs);
        sb.append(")");
        return sb.toString();
    }
}
