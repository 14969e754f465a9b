/*
 * Sorts a reload request for latency chasing into one of four outcomes by running its checks in a
 * fixed order. A stale or already-accepted session is checked first. Then come conditions that
 * cannot change for the session, then conditions that may clear later. The caller's predicate is
 * consulted only once every gate passes.
 */
package app.stream;

import kotlin.jvm.functions.Function0;

public abstract class AdmissionPolicy {

    public static final AdmissionDecision evaluate(LatencyReloadContext context, Function0 predicate) {
        context.getClass();
        predicate.getClass();
        // Checked first, so an already-accepted or invalid session is reported as a duplicate even
        // if the later gates would also reject it.
        if (!context.getSessionValid() || context.getAlreadyAcceptedForSession()) {
            return AdmissionDecision.IGNORE_DUPLICATE;
        }
        // A retry count of exactly zero counts as permanent here, just like VOD playback or
        // reconnect being turned off.
        if (context.getVodPlayback() || !context.getLatencyChasingEnabled() || context.getReconnectMaxRetryCount() == 0 || !context.getReconnectEnabled()) {
            return AdmissionDecision.IGNORE_PERMANENT;
        }
        if (context.getFallbackReopenInFlight() || !context.getPrepared() || context.getUserPaused()) {
            return AdmissionDecision.IGNORE_TRANSIENT;
        }
        // The predicate runs only when all the gates above pass. A false result is treated as
        // transient, so the caller may ask again.
        return ((Boolean) predicate.invoke()).booleanValue() ? AdmissionDecision.ACCEPT : AdmissionDecision.IGNORE_TRANSIENT;
    }
}
