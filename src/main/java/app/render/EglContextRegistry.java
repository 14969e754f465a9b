/*
 * Maps WebRTC EGL contexts to EglCore renderers in one process-wide instance. Entries are keyed by
 * the native handle from getNativeEglContext(), so separate Context objects that wrap the same
 * native context find the same renderer. The map is concurrent, so calls may come from any thread.
 */
package app.render;

import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.EglBase;

import com.dc.dcsdk.render.EglCore;

public final class EglContextRegistry {
    public static final EglContextRegistry INSTANCE = new EglContextRegistry();
    private static final ConcurrentHashMap contextRenderers = new ConcurrentHashMap();

    public final void register(EglBase.Context context, EglCore renderer) {
        context.getClass();
        renderer.getClass();
        // A second register for the same native handle replaces the earlier renderer.
        contextRenderers.put(context.getNativeEglContext(), renderer);
    }

    public final void unregister(EglBase.Context context) {
        context.getClass();
        contextRenderers.remove(context.getNativeEglContext());
    }

    public final EglCore findRenderer(EglBase.Context context) {
        context.getClass();
        // Returns null when no renderer is registered for this handle.
        return (EglCore) contextRenderers.get(context.getNativeEglContext());
    }

    private EglContextRegistry() {
    }
}
