/*
 * Singleton Marker with no state: every instance compares equal and shares a fixed hash, and
 * toString prints only a dash.
 */
package app.install;

public final class UnitMarker implements Marker {
    public static final UnitMarker INSTANCE = new UnitMarker();

    @Override
    public final boolean equals(Object o) {
        return this == o || o instanceof UnitMarker;
    }

    @Override
    public final int hashCode() {
        return 1209585274;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
