/*
 * Persistence hooks for session sequence numbers, abandoned sessions, crash reports and stages.
 */
package app.qoe;

import java.util.List;

import org.json.JSONException;

public interface EventSink {
    void reserveThroughSeq(String sessionId, int seq);

    void updateLatestSeq(String sessionId, int seq);

    void removeSession(String sessionId);

    List<AbandonedQoeSession> listSessions();

    void saveSession(AbandonedQoeSession session);

    /**
     * Crash and stage hooks default to doing nothing, and takeLastCrash to null, so
     * implementations may skip them.
     */
    default void saveCrash(CrashReport report) throws JSONException {
    }

    default CrashReport takeLastCrash() {
        return null;
    }

    default void updateStage(String sessionId, SessionState stage) {
    }
}
