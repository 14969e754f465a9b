/*
 * Paired start and stop notifications.
 */
package app.stream;

public interface LifecycleCallback {
    void onStart();

    void onStop();
}
