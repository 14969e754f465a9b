/*
 * Turns each trim callback into one of three levels, tells listeners only when the level actually
 * changes, and at LOW or CRITICAL measures the used heap before and after a System.gc call. One
 * shared instance is created on the first getInstance call and registered once with the
 * application context, so every listener added to it sees every callback. update is synchronized,
 * so the read and write of the level and both listener loops run for one callback at a time.
 */
package com.example.flutter_plugin_player;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the system's memory warnings (registered on the application context) as a level. A change
 * of level is reported to the listeners; at LOW and CRITICAL it also asks the VM to collect and
 * reports what that freed.
 */
public final class MemoryMonitor implements ComponentCallbacks2 {
    public enum MemoryLevel { NORMAL, LOW, CRITICAL }

    public interface MemoryListener {
        void onMemoryLevelChanged(MemoryLevel oldLevel, MemoryLevel newLevel);

        void onMemoryCleaned(MemoryLevel memoryLevel, long freedMemory);
    }

    /**
     * The single shared instance; later getInstance calls return it and ignore the context they
     * pass.
     */
    private static MemoryMonitor instance;
    /**
     * Iteration works on a snapshot, so a listener added from inside a callback does not disturb
     * the loop running in update.
     */
    private final List<MemoryListener> listeners = new CopyOnWriteArrayList<>();
    private MemoryLevel level = MemoryLevel.NORMAL;

    public static synchronized MemoryMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new MemoryMonitor();
            context.getApplicationContext().registerComponentCallbacks(instance);
        }
        return instance;
    }

    public void addMemoryListener(MemoryListener listener) {
        listeners.add(listener);
    }

    @Override public void onTrimMemory(int trim) {
        // COMPLETE or above, or RUNNING_CRITICAL, gives CRITICAL; MODERATE or above, or
        // RUNNING_LOW, gives LOW; the rest, such as UI_HIDDEN, BACKGROUND and RUNNING_MODERATE,
        // gives NORMAL.
        update(trim >= TRIM_MEMORY_COMPLETE || trim == TRIM_MEMORY_RUNNING_CRITICAL ? MemoryLevel.CRITICAL
                : trim >= TRIM_MEMORY_MODERATE || trim == TRIM_MEMORY_RUNNING_LOW ? MemoryLevel.LOW : MemoryLevel.NORMAL);
    }

    @Override public void onLowMemory() {
        update(MemoryLevel.CRITICAL);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
    }

    private synchronized void update(MemoryLevel newLevel) {
        MemoryLevel oldLevel = level;
        level = newLevel;
        if (oldLevel != newLevel) {
            for (MemoryListener listener : listeners) listener.onMemoryLevelChanged(oldLevel, newLevel);
        }
        // Cleanup runs on every LOW or CRITICAL callback, even when the level is unchanged; NORMAL
        // skips it.
        if (newLevel == MemoryLevel.NORMAL) return;
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        System.gc();
        // Freed is the drop in used heap across the collection, clamped at zero when usage grows
        // meanwhile; 50 MB used before and 42 MB after reports 8 MB.
        long freed = Math.max(0, used - (runtime.totalMemory() - runtime.freeMemory()));
        for (MemoryListener listener : listeners) listener.onMemoryCleaned(newLevel, freed);
    }
}
