/*
 * Singleton PollResult that Retrier delivers after three failed attempts. Any NoValue instance
 * compares equal and prints as a dash.
 */
package app.install;

public final class NoValue extends PollResult {

    public static final NoValue INSTANCE = new NoValue();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof NoValue);
    }

    @Override
    public final int hashCode() {
        return -1644087866;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
