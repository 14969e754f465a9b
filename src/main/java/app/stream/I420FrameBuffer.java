/*
 * Adapts a WebRTC I420 buffer to the SDK's frame buffer interface; a null buffer fails at
 * construction, and release forwards to the wrapped buffer.
 */
package app.stream;

import com.dc.dcsdk.VideoFrames;

import org.webrtc.VideoFrame;

public final class I420FrameBuffer implements VideoFrames.Buffer {
    public final VideoFrame.I420Buffer buffer;

    public I420FrameBuffer(VideoFrame.I420Buffer buffer) {
        buffer.getClass();
        this.buffer = buffer;
    }

    @Override
    public void release() {
        this.buffer.release();
    }
}
