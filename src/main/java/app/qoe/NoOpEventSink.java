/*
 * Event sink that stores nothing: every write is ignored and listSessions returns an empty list,
 * so there is never a session to recover. Crash and stage calls fall back to the interface's
 * do-nothing defaults.
 */
package app.qoe;

import java.util.Collections;
import java.util.List;

/**
 * 事件写入空实现。
 */
public final class NoOpEventSink implements EventSink {

    public static final NoOpEventSink INSTANCE = new NoOpEventSink();

    @Override
    public void saveSession(AbandonedQoeSession session) {
        // no-op
    }

    @Override
    public void removeSession(String sessionId) {
        // no-op
    }

    @Override
    public void updateLatestSeq(String sessionId, int seq) {
        // no-op
    }

    @Override
    public void reserveThroughSeq(String sessionId, int seq) {
        // no-op
    }

    @Override
    public List<AbandonedQoeSession> listSessions() {
        return Collections.emptyList();
    }

}
