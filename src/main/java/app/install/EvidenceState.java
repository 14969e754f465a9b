/*
 * Immutable value for one evidence_state row: installation id, SDK version, a finished flag,
 * failure count, the next attempt time in milliseconds, and the ints inFlight and skipNative, all
 * set once by the constructor.
 */
package app.install;

/** The evidence_state row. */
public final class EvidenceState {
    public final String installationId;
    public final String sdkVersion;
    public final boolean finished;
    public final int failures;
    public final long nextAttemptAtMillis;
    public final int inFlight;
    public final int skipNative;

    public EvidenceState(String installationId, String sdkVersion, boolean finished, int failures, long nextAttemptAtMillis, int inFlight, int skipNative) {
        this.installationId = installationId;
        this.sdkVersion = sdkVersion;
        this.finished = finished;
        this.failures = failures;
        this.nextAttemptAtMillis = nextAttemptAtMillis;
        this.inFlight = inFlight;
        this.skipNative = skipNative;
    }
}
