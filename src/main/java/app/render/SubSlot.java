/*
 * Runnable that, each time it runs, attaches the stored PlayerCallbacks to the GlBridge as frame
 * observers, passing null as the second argument.
 */
package app.render;

import com.dc.dcsdk.render.GlBridge;

import app.stream.LifecycleCallback;
import app.stream.PlayerCallbacks;

public final class SubSlot implements Runnable {
    private final PlayerCallbacks function;
    private final GlBridge renderer;

    public SubSlot(GlBridge renderer, PlayerCallbacks function, LifecycleCallback playerCallbacks) {
        this.renderer = renderer;
        this.function = function;
    }

    @Override
    public final void run() {
        renderer.attachFrameObservers(function, null);
    }
}
