package app.stream;

/**
 * Receives an id together with the error that goes with it.
 */
public interface LogExportCallback {
    void onResult(String id, DCPlayerError error);
}
