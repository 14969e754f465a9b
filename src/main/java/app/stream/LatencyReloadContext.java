/*
 * Bundles nine read-only inputs that describe a player session when a latency-driven reload is
 * considered: eight flags and a reconnect retry limit. It gives them value semantics. The fields
 * are public and final and are also exposed through matching getters, so callers may read them
 * either way. equals, hashCode and toString all cover the same nine fields in declaration order,
 * so adding a field means updating all three as well as the constructor.
 */
package app.stream;

public final class LatencyReloadContext {
    /**
     * Each getter returns its public final field unchanged and uses the get prefix, booleans
     * included.
     */
    public final boolean getSessionValid() {
        return this.sessionValid;
    }

    public final boolean getAlreadyAcceptedForSession() {
        return this.alreadyAcceptedForSession;
    }

    public final boolean getVodPlayback() {
        return this.vodPlayback;
    }

    public final boolean getLatencyChasingEnabled() {
        return this.latencyChasingEnabled;
    }

    public final int getReconnectMaxRetryCount() {
        return this.reconnectMaxRetryCount;
    }

    public final boolean getReconnectEnabled() {
        return this.reconnectEnabled;
    }

    public final boolean getFallbackReopenInFlight() {
        return this.fallbackReopenInFlight;
    }

    public final boolean getPrepared() {
        return this.prepared;
    }

    public final boolean getUserPaused() {
        return this.userPaused;
    }
    /**
     * Being final, these fields cannot change after construction, so a context describes the state
     * only at the moment it was built.
     */
    public final boolean sessionValid;
    public final boolean alreadyAcceptedForSession;
    public final boolean vodPlayback;
    public final boolean latencyChasingEnabled;
    /**
     * Stored as given: the constructor does no range check, so zero or negative counts pass
     * through untouched.
     */
    public final int reconnectMaxRetryCount;
    public final boolean reconnectEnabled;
    public final boolean fallbackReopenInFlight;
    public final boolean prepared;
    public final boolean userPaused;

    /**
     * Argument order matches field order. With so many adjacent booleans, swapping two arguments
     * still compiles, so call sites must follow this order exactly.
     */
    public LatencyReloadContext(boolean sessionValid, boolean alreadyAcceptedForSession, boolean vodPlayback, boolean latencyChasingEnabled, int reconnectMaxRetryCount, boolean reconnectEnabled, boolean fallbackReopenInFlight, boolean prepared, boolean userPaused) {
        this.sessionValid = sessionValid;
        this.alreadyAcceptedForSession = alreadyAcceptedForSession;
        this.vodPlayback = vodPlayback;
        this.latencyChasingEnabled = latencyChasingEnabled;
        this.reconnectMaxRetryCount = reconnectMaxRetryCount;
        this.reconnectEnabled = reconnectEnabled;
        this.fallbackReopenInFlight = fallbackReopenInFlight;
        this.prepared = prepared;
        this.userPaused = userPaused;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LatencyReloadContext)) {
            return false;
        }
        LatencyReloadContext that = (LatencyReloadContext) other;
        // Every field takes part, including the retry count, so two contexts that differ only in
        // that number are not equal.
        return this.sessionValid == that.sessionValid
                && this.alreadyAcceptedForSession == that.alreadyAcceptedForSession
                && this.vodPlayback == that.vodPlayback
                && this.latencyChasingEnabled == that.latencyChasingEnabled
                && this.reconnectMaxRetryCount == that.reconnectMaxRetryCount
                && this.reconnectEnabled == that.reconnectEnabled
                && this.fallbackReopenInFlight == that.fallbackReopenInFlight
                && this.prepared == that.prepared
                && this.userPaused == that.userPaused;
    }

    @Override
    public int hashCode() {
        // Uses the same multiplier-31 fold in field order. Boolean.hashCode gives 1231 for true
        // and 1237 for false, so flipping any flag changes the result.
        return (((((((Boolean.hashCode(sessionValid) * 31 + Boolean.hashCode(alreadyAcceptedForSession)) * 31
                + Boolean.hashCode(vodPlayback)) * 31 + Boolean.hashCode(latencyChasingEnabled)) * 31
                + Integer.hashCode(reconnectMaxRetryCount)) * 31 + Boolean.hashCode(reconnectEnabled)) * 31
                + Boolean.hashCode(fallbackReopenInFlight)) * 31 + Boolean.hashCode(prepared)) * 31
                + Boolean.hashCode(userPaused);
    }

    @Override
    public String toString() {
        // Prints every field by name in constructor order, so logged contexts can be compared side
        // by side.
        return "LatencyReloadContext(sessionValid=" + sessionValid + ", alreadyAcceptedForSession=" + alreadyAcceptedForSession
                + ", vodPlayback=" + vodPlayback + ", latencyChasingEnabled=" + latencyChasingEnabled
                + ", reconnectMaxRetryCount=" + reconnectMaxRetryCount + ", reconnectEnabled=" + reconnectEnabled
                + ", fallbackReopenInFlight=" + fallbackReopenInFlight + ", prepared=" + prepared
                + ", userPaused=" + userPaused + ")";
    }
}
