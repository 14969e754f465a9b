/*
 * Returns true only for a false-to-true change between two readings.
 */
package app.stream;

public abstract class RisingEdge {
    public static final boolean isRisingEdge(boolean previous, boolean current) {
        return !previous && current;
    }
}
