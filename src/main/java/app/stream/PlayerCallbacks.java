/*
 * Player listener contract in which config is required and the event, start and stop hooks default
 * to no-ops.
 */
package app.stream;

public interface PlayerCallbacks {
    PlayerConfig getConfig();

    default void onEvent(FrameParams event) {
    }

    default void onStart() {
    }

    default void onStop() {
    }
}
