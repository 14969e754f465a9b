/*
 * Singleton OperationResult for no value, the counterpart of Payload. Every NoneValue compares
 * equal, with a fixed hash and a dash as its text.
 */
package app.install;

public final class NoneValue implements OperationResult {
    public static final NoneValue instance = new NoneValue();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof NoneValue);
    }

    @Override
    public final int hashCode() {
        return -1696830047;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
