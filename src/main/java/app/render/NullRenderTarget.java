/*
 * Render target that draws nothing: its sink discards every frame, and init, the listener calls,
 * mirroring, scaling and the output toggles do nothing except throw on null arguments. Only the
 * name is kept.
 */
package app.render;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class NullRenderTarget implements RenderTarget, RtcTarget {
    private final VideoSink sink;
    private final String name;

    public NullRenderTarget(String name) {
        name.getClass();
        this.name = name;
        // A method reference to ignoreFrame, so every frame sent to getVideoSink() is dropped
        // after a null check.
        this.sink = NullRenderTarget::ignoreFrame;
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // Only the context is null-checked; rendererEvents may be null.
        sharedContext.getClass();
    }

    @Override
    public VideoSink getVideoSink() {
        return sink;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        scalingType.getClass();
    }

    public void release() {
    }

    public static void ignoreFrame(VideoFrame frame) {
        frame.getClass();
    }

    @Override
    public void removeFrameListener(EglRenderer.FrameListener listener) {
        listener.getClass();
    }

    @Override
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        listener.getClass();
    }

    @Override
    public void enableOutput() {
    }

    @Override
    public void disableOutput() {
    }
}
