/*
 * Callback notified when a key-value pair is added or removed.
 */
package app.stream;

public interface KeyValueListener {
    void onAdded(String key, String value);
    void onRemoved(String key, String value);

}
