package app.qoe;

import java.util.Collections;
import java.util.List;

/**
 * 事件写入空实现。
 */
public final class NoOpEventSink implements EventSink {

    public static final NoOpEventSink INSTANCE = new NoOpEventSink();

    @Override
    public void onAbandoned(AbandonedQoeSession session) {
        // no-op
    }

    @Override
    public void markEvent(String type) {
        // no-op
    }

    @Override
    public void setGauge(String key, int value) {
        // no-op
    }

    @Override
    public void addCount(String key, int delta) {
        // no-op
    }

    @Override
    public List pendingEvents() {
        return Collections.emptyList();
    }

}
