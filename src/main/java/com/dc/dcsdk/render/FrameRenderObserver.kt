/*
 * Observes WebRTC's EglRenderer, redrawing each frame into a frame sink fetched lazily from the
 * EglCore and reused until onRelease. Only the last drawn timestamp is remembered, so a
 * presentation callback is acted on only for the newest drawn frame; it then marks that frame
 * presented and calls releaseCached on the listener.
 */
package com.dc.dcsdk.render

import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer

internal class FrameRenderObserver(
    private val renderer: EglCore,
    private val listener: ThrottledGlDrawer? = null,
) : EglRenderer.RenderFrameObserver {

    private val glDrawer = GlRectDrawer()
    private val frameDrawer = VideoFrameDrawer()
    private var frameSink: EglCore.FrameSink? = null
    private var lastTimestamp = -1L

    override fun onDrawFrame(frame: VideoFrame, timestamp: Long) {
        onDrawFrame(frame, timestamp, frameDrawer)
    }

    override fun onDrawFrame(frame: VideoFrame, timestamp: Long, drawer: VideoFrameDrawer) {
        lastTimestamp = timestamp
        // If acquiring the sink throws or yields null, this frame is skipped and the next frame
        // tries again.
        val sink = frameSink
            ?: runCatching { renderer.acquireFrameSink() }.getOrNull()?.also { frameSink = it }
            ?: return
        sink.render(frame.rotatedWidth, frame.rotatedHeight) { frameWidth, frameHeight ->
            drawer.drawFrame(
                frame,
                glDrawer,
                null,
                0,
                0,
                frameWidth,
                frameHeight,
            )
        }
    }

    override fun onFramePresented(timestamp: Long) {
        if (timestamp != lastTimestamp) return

        val sink = frameSink
        if (sink != null) sink.markPresented() else renderer.markFramePresented()
        listener?.releaseCached()
    }

    override fun onRelease() {
        frameSink?.release()
        frameSink = null
        glDrawer.release()
        frameDrawer.release()
        lastTimestamp = -1L
    }
}
