/*
 * Wraps a numeric session id, printed as session# followed by the number.
 */
package app.stream;

public final class SessionId {
    public final long sessionId;

    public SessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public final long getSessionId() {
        return this.sessionId;
    }

    @Override
    public String toString() {
        return "session#" + this.sessionId;
    }
}
