/*
 * Wraps a long as a ChallengeResponse whose string form is always a dash.
 */
package app.install;

public final class TimeoutValue extends ChallengeResponse {
    public final long value;

    public TimeoutValue(long value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
