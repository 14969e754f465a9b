package app.qoe;

import java.util.List;

import org.json.JSONException;

public interface EventSink {
    void addCount(String key, int delta);

    void setGauge(String key, int value);

    void markEvent(String type);

    List pendingEvents();

    void onAbandoned(AbandonedQoeSession session);

    /**
     * Defaults do nothing, so sinks without crash storage drop writes and read back null.
     */
    default void writeCrash(CrashReport report) throws JSONException {
    }

    default CrashReport readCrash() {
        return null;
    }

    default void onStateChanged(String key, SessionState state) {
    }
}
