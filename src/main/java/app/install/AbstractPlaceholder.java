/*
 * Makes toString final, so every subclass prints as a single dash.
 */
package app.install;

public abstract class AbstractPlaceholder {
    @Override
    public final String toString() {
        return "-";
    }
}
