/*
 * True only for play states 1, 2, 4 and 5; any other value is false.
 */
package app.core;

public abstract class StateUtils {
    public static final boolean isActiveState(int playState) {
        return playState == 1
                || playState == 2
                || playState == 4
                || playState == 5;
    }
}
