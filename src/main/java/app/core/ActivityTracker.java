package app.core;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Counts started activities and runs the registered callbacks when the first activity starts.
 */
public final class ActivityTracker {
    public static final ActivityTracker instance = new ActivityTracker();

    /**
     * Counter for active activities.
     */
    public static volatile int activityCount = 0;
    /**
     * Entries must be Function0, because LifecycleCallbacks invokes them as such. Copy-on-write
     * lets that iteration proceed while callbacks are being added.
     */
    public static final CopyOnWriteArraySet callbacks = new CopyOnWriteArraySet<>();
    public static final AtomicBoolean registered = new AtomicBoolean(false);

    public static CopyOnWriteArraySet getCallbacks() {
        return callbacks;
    }

    public static int getActivityCount() {
        return activityCount;
    }

    /**
     * Registers activity lifecycle callbacks on the application, at most once.
     */
    public final void registerCallbacks(Context context) {
        // Returns without registering if the application context is not an Application. In that
        // case registered stays false, so a later call can still register.
        Context appContext = context.getApplicationContext();
        Application app = appContext instanceof Application ? (Application) appContext : null;
        if (app == null) {
            return;
        }

        // compareAndSet ensures registration happens once, even when calls arrive concurrently.
        if (!registered.compareAndSet(false, true)) {
            return; // Already registered
        }

        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    public static void setActivityCount(int i) {
        activityCount = i;
    }
}
