/*
 * Holds one playback attempt's identity, source, callback and retry flag. It also holds two pieces
 * of mutable state: an atomic completion flag and a plain active flag.
 */
package app.stream;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Session {
    public final PlayerApi sourceInfo;
    public final EventHandler callback;
    public final int id;
    /**
     * Starts false. Callers can use compareAndSet on it to ensure the session completes only once.
     */
    public final AtomicBoolean completed;
    public final boolean retryable;
    /**
     * Plain field with a setter and no synchronization, unlike the completed field.
     */
    public boolean active;
    public final long timestamp;

    public PlayerApi getSourceInfo() {
        return sourceInfo;
    }

    public EventHandler getCallback() {
        return callback;
    }

    public AtomicBoolean getCompleted() {
        return completed;
    }

    public boolean isActive() {
        return active;
    }

    public int getId() {
        return id;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public Session(int id, long timestamp, PlayerApi sourceInfo, boolean retryable, boolean active, EventHandler callback) {
        sourceInfo.getClass();
        callback.getClass();
        this.id = id;
        this.timestamp = timestamp;
        this.sourceInfo = sourceInfo;
        this.retryable = retryable;
        this.active = active;
        this.callback = callback;
        // A new flag is created for every session, so completion is never shared between sessions.
        this.completed = new AtomicBoolean(false);
    }
}
