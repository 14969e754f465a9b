package app.render;

import android.view.View;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

/**
 * Common contract for render targets. NullRenderTarget implements it with no output.
 */
public interface EventSink {

    /** Calls init with default arguments: bit 2 of the mask drops the renderer events. */
    static void initDefault(EventSink sink, EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int defaultMask, Object superCall) {
        // Only plain calls are supported. A non-null superCall always fails with
        // UnsupportedOperationException.
        if (superCall == null) {
            sink.init(sharedContext, (defaultMask & 2) != 0 ? null : rendererEvents);
            return;
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
    }

    void setMirror(boolean mirror);

    void setScalingType(RendererCommon.ScalingType scalingType);

    VideoSink getVideoSink();

    String getName();

    /**
     * Null unless an implementation has a view to display.
     */
    default View getView() { return null; }
    void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents);
    void release();
    void addFrameListener(EglRenderer.FrameListener listener);
    void addFrameListenerWithScale(EglRenderer.FrameListener listener, float scale);
    void enableOutput();
    void disableOutput();
}
