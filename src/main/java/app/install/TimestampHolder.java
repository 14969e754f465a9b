/*
 * Wraps a single final long, set once at construction, as an AbstractPlaceholder subtype.
 */
package app.install;

public final class TimestampHolder extends AbstractPlaceholder {

    public final long millis;

    public TimestampHolder(long j) {
        this.millis = j;
    }
}
