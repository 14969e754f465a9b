/*
 * Tracks which activities keep a session open and turns their start and stop into session begin,
 * resume and end results. begin or beginIfIdle store the running session in pending.
 * endIfLastStopped closes it into cachedEntry once no tracked activity is left. begin may then
 * resume that cached session, while take and takeAll hand it out as an EventRecord. Every state
 * change runs under the tracker's monitor.
 */
package app.install;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

import kotlin.ranges.RangesKt;

public final class ActivityTracker {
    /**
     * Sentinel that beginIfIdle puts in activities when a session starts without a known activity;
     * begin swaps it for the first real one.
     */
    public static final Object placeholder = new Object();
    public CacheEntry pending;
    public SessionRecord cachedEntry;
    public final Function0 foregroundCheck;
    public final Function0 idProvider;
    /**
     * Largest gap between a passed timestamp and the cached record's getSequence() that still lets
     * begin resume that record.
     */
    public final int timeoutMs;

    /**
     * Fallback activities: when the last tracked one stops, another entry from here is promoted
     * and keeps the session open.
     */
    public final HashSet pausedActivities;
    public final HashSet activities;

    public ActivityTracker(Function0 foregroundCheck) {
        Function0 idProvider = ActivityTracker::generateId;
        foregroundCheck.getClass();
        this.timeoutMs = 30000;
        this.idProvider = idProvider;
        this.foregroundCheck = foregroundCheck;
        this.activities = new HashSet();
        this.pausedActivities = new HashSet();
    }


    public final synchronized Outcome beginIfIdle(String eventName, long timestampSeconds, Long timestampMillis) {
        eventName.getClass();
        return activities.isEmpty() ? begin(placeholder, eventName, timestampSeconds, timestampMillis) : null;
    }

    /**
     * The last argument adds the non-negative gap between timestampSeconds and entry.count to
     * entry.updatedAt. Example: updatedAt 5, count 100 and timestampSeconds 130 give 35;
     * timestampSeconds 90 gives 5, not -5.
     */
    public static SessionRecord createEntry(CacheEntry entry, String eventName, Long firstSeenMillis, long timestampSeconds) {
        String scope = entry.scope;

        String label = entry.label;

        Long expiresAt = entry.expiresAt;

        long updatedAt = entry.updatedAt;
        return new SessionRecord(scope, label, expiresAt, eventName, firstSeenMillis, timestampSeconds,
                updatedAt + RangesKt.coerceAtLeast(timestampSeconds - entry.count, 0L));
    }

    public static final String generateId() {
        byte[] bytes = new byte[16];
        EventReporter.random.nextBytes(bytes);
        return UuidDeriver.formatUuid(bytes, 4);
    }

    public static EventRecord toSnapshot(SessionRecord record) {
        return new EventRecord(record.getEventName(), record.getAppKey(), record.getDeviceToken(), record.getCreatedMillis(), record.getFirstSeenMillis(), record.getLastSeenMillis());
    }

    // Returns true when the last tracked activity went away and the session was closed
    public static boolean endIfLastStopped(ActivityTracker tracker, Activity activity, boolean keepSession, String eventName, long timestampSeconds) {
        Long currentMillis = DateUtils.currentTimeStamp();
        synchronized (tracker) {
            eventName.getClass();
            // An untracked activity closes a session only when beginIfIdle began it and the
            // foreground check reports false; in that case the sentinel is dropped instead.
            if (!tracker.activities.remove(activity)) {
                HashSet activities = tracker.activities;
                Object placeholder = ActivityTracker.placeholder;
                if (!activities.contains(placeholder) || (Boolean) tracker.foregroundCheck.invoke()) {
                    return false;
                }
                tracker.activities.remove(placeholder);
            }
            if (tracker.activities.isEmpty() && !keepSession) {
                // The loop picks the first registered activity that is not the one stopping.
                Iterator iterator = tracker.pausedActivities.iterator();
                Object other;
                do {
                    if (!iterator.hasNext()) {
                        other = null;
                        break;
                    }
                    other = iterator.next();
                } while (other == activity);
                if (other != null) {
                    tracker.activities.add(other);
                    return false;
                }
                CacheEntry pending = tracker.pending;
                if (pending == null) {
                    return false;
                }
                // pending becomes cachedEntry, where begin can resume it or take and takeAll can
                // emit it.
                tracker.pending = null;
                tracker.cachedEntry = createEntry(pending, eventName, currentMillis, timestampSeconds);
                return true;
            }
            return false;
        }
    }

    public final synchronized void registerActivity(Activity activity) {
        activity.getClass();
        pausedActivities.add(activity);
    }

    public final synchronized void unregisterActivity(Activity activity) {
        activity.getClass();
        pausedActivities.remove(activity);
    }

    /**
     * Clears all activities. It returns the cached closed record first, otherwise the running
     * session closed at the given time, otherwise null.
     */
    public final synchronized EventRecord takeAll(String eventName, long timestampSeconds, Long timestampMillis) {
        eventName.getClass();
        activities.clear();
        pausedActivities.clear();
        SessionRecord sessionRecord = cachedEntry;
        if (sessionRecord != null) {
            cachedEntry = null;
            return toSnapshot(sessionRecord);
        }
        CacheEntry cacheEntry = pending;
        if (cacheEntry == null) {
            return null;
        }
        pending = null;
        return toSnapshot(createEntry(cacheEntry, eventName, timestampMillis, timestampSeconds));
    }

    public final synchronized Outcome begin(Object activity, String eventName, long timestampSeconds, Long timestampMillis) {
        activity.getClass();
        eventName.getClass();
        if (activities.remove(placeholder)) {
            activities.add(activity);
            return null;
        } else if (!activities.add(activity) || pending != null) {
            return null;
        } else {
            SessionRecord sessionRecord = cachedEntry;
            if (sessionRecord == null) {
                String id = (String) idProvider.invoke();
                pending = new CacheEntry(id, eventName, timestampMillis, timestampSeconds, 0L);
                return new ErrorOutcome(new ScopedKey(id, eventName, timestampMillis));
            } else if (timestampSeconds - sessionRecord.getSequence() > timeoutMs) {
                cachedEntry = null;
                EventRecord record = toSnapshot(sessionRecord);
                String newId = (String) idProvider.invoke();
                pending = new CacheEntry(newId, eventName, timestampMillis, timestampSeconds, 0L);
                return new ActionWithRequest(record, new ScopedKey(newId, eventName, timestampMillis));
            } else {
                // Resume: the cached record's fields and getCreatedMillis() value go back into
                // pending with the new start, and no new id is drawn.
                cachedEntry = null;

                String env = sessionRecord.getEventName();

                String appKey = sessionRecord.getAppKey();

                Long firstSeen = sessionRecord.getFirstSeenMillis();

                long created = sessionRecord.getCreatedMillis();

                pending = new CacheEntry(env, appKey, firstSeen, timestampSeconds, created);

                return new MessageState(sessionRecord.getEventName());
            }
        }
    }

    /**
     * A gap exactly equal to timeoutMs is enough here, while begin starts a new session only on a
     * larger gap.
     */
    public final synchronized EventRecord take(long timestampSeconds) {
        SessionRecord sessionRecord = cachedEntry;
        if (sessionRecord != null && timestampSeconds - sessionRecord.getSequence() >= timeoutMs) {
            cachedEntry = null;
            return toSnapshot(sessionRecord);
        }
        return null;
    }
}
