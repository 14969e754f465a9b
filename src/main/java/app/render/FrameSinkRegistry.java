/*
 * Keeps one FrameStats per VideoSink in a process-wide instance. The keys are weak, so a sink
 * nothing else references can be collected and its entry dropped.
 */
package app.render;

import java.util.WeakHashMap;

import org.webrtc.VideoSink;

public final class FrameSinkRegistry {
    public static final FrameSinkRegistry INSTANCE = new FrameSinkRegistry();
    private static final WeakHashMap sinkObservers = new WeakHashMap();

    public static final FrameStats defaultObserver = new FrameStats(true);

    private FrameSinkRegistry() {
    }

    public final synchronized void registerObserver(VideoSink videoSink, FrameStats frameStats) {
        videoSink.getClass();
        frameStats.getClass();
        sinkObservers.put(videoSink, frameStats);
    }
}
