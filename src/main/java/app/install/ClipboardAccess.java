/*
 * Gets the system ClipboardManager on first use and caches it in a volatile field, so later calls
 * from any thread reuse it. A failed lookup is not cached, so the next call tries again.
 * scheduleResolve runs the lookup on the main thread.
 */
package app.install;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;

import kotlin.Unit;

public final class ClipboardAccess {
    public volatile ClipboardManager cachedManager;
    public final Context context;

    public ClipboardAccess(Context context) {
        context.getClass();
        Context applicationContext = context.getApplicationContext();
        // Holding the application context keeps a shorter-lived context, such as an activity, from
        // being retained.
        this.context = applicationContext == null ? context : applicationContext;
    }

    public static final Unit resolve(ClipboardAccess access) {
        access.resolveManager();
        return Unit.INSTANCE;
    }

    public final ClipboardManager resolveManager() {
        ClipboardManager cachedManager = this.cachedManager;
        if (cachedManager != null) {
            return cachedManager;
        }
        try {
            // A missing service, a service of another type or a RuntimeException all yield null.
            Object systemService = this.context.getSystemService("clipboard");
            cachedManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
        } catch (RuntimeException e) {
            cachedManager = null;
        }
        if (cachedManager != null) {
            this.cachedManager = cachedManager;
            return cachedManager;
        }
        return null;
    }

    public final void scheduleResolve() {
        ClipboardManager cachedManager = this.cachedManager;
        if (cachedManager != null) {
            return;
        }
        Handler handler = MainThread.handler;
        MainThread.runOnMainThread(() -> resolve(this));
    }
}
