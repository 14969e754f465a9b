/*
 * Callback that receives an error together with a context string.
 */
package app.stream;

public interface ErrorCallback {
    void onError(ErrorEvent error, String context);
}
