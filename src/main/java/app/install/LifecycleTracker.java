/*
 * Listener that feeds activity lifecycle events into one InstallSessionManager. Creation captures
 * wake intents and launch sources. Start and stop begin and end tracked sessions under the
 * manager's stateLock while it isn't closed. Pause unregisters the activity and pauses the session
 * timer. Resume registers the activity, runs the first-foreground action, resolves the install,
 * flushes the reporter and schedules the hour boundary for an accepted session. Each callback
 * catches and logs every throwable.
 */
package app.install;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import kotlin.Unit;

// Forwards activity lifecycle events to the install session manager.
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final InstallSessionManager manager;

    public LifecycleTracker(InstallSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            WakeIntentCapture capture = WakeIntentCapture.INSTANCE;
            Intent intent = activity.getIntent();
            synchronized (capture) {
                // Only a fresh creation, with no saved state, is treated as a possible wake
                // launch.
                if (bundle == null) {
                    capture.captureWakeIntent(intent);
                }
            }
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g16 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

        // A separate try, so a failure in wake capture still lets the launch source be recorded,
        // and each failure logs its own tag.
        try {
            LaunchSourceTracker.INSTANCE.onActivityIntent(activity.getIntent(), bundle);
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g19 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

        try {
            InstallSessionManager current = this.manager;
            // Unregistering runs before and outside the closed check, so it happens even after the
            // manager is closed.
            current.sessionCache.unregisterActivity(activity);
            InstallSessionManager owner = this.manager;
            synchronized (owner.stateLock) {
                if (!owner.closed.get()) {
                    owner.sessionTimer.pause();
                }

                Unit unit = Unit.INSTANCE;
            }
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g04 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {

        try {
            InstallSessionManager current = this.manager;
            synchronized (current.stateLock) {
                if (!current.closed.get()) {
                    // The ISO wall-clock string, elapsedRealtime (monotonic, unaffected by clock
                    // changes) and the timestamp are taken together and passed to begin.
                    String now = DateUtils.formatIsoNow();
                    ActivityTracker tracker = current.sessionCache;
                    long elapsed = SystemClock.elapsedRealtime();
                    Long timestamp = DateUtils.currentTimeStamp();
                    Outcome outcome = tracker.begin(activity, now, elapsed, timestamp);
                    // A null outcome means there is nothing to report; returning here also
                    // releases stateLock.
                    if (outcome == null) {
                        return;
                    }

                    current.handleOutcome(outcome);
                    Unit unit = Unit.INSTANCE;
                }
            }
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g01 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {

        try {
            InstallSessionManager current = this.manager;
            synchronized (current.stateLock) {
                if (!current.closed.get()) {
                    ActivityTracker tracker = current.sessionCache;
                    String now = DateUtils.formatIsoNow();
                    long elapsed = SystemClock.elapsedRealtime();
                    // Passes isChangingConfigurations so endIfLastStopped can tell a configuration change
                    // from a real stop; timers reset only when it returns true.
                    if (!ActivityTracker.endIfLastStopped(tracker, activity, activity.isChangingConfigurations(), now, elapsed)) {
                        return;
                    }

                    // Timers reset only when the last stop really ended the session.
                    current.resetTimers();
                    Unit unit = Unit.INSTANCE;
                }
            }
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g03 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

        try {
            InstallSessionManager current = this.manager;
            // closed is read without stateLock here; once it is set, nothing below runs.
            if (current.closed.get()) {
                return;
            }

            current.sessionCache.registerActivity(activity);
            // Runs the first-foreground action only once.
            OnceRunner firstForeground = current.firstForeground;
            // The flag is set before the action runs, so an action that throws is logged and never
            // retried.
            if (firstForeground.ran.compareAndSet(false, true)) {
                firstForeground.action.invoke();
            }
            current.installResolver.resolve();
            current.sessionReporter.flush("foreground");
            String sessionId;
            // The session id is read under the lock, but the scheduling runs outside it.
            synchronized (current.stateLock) {
                sessionId = current.acceptedSessionId;
            }
            if (sessionId != null) {
                current.scheduleHourBoundary(sessionId);
            }
        } catch (Throwable e) {
            try {
                Log.w("InstallPlusSdk", "g02 failed: ".concat(e.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
