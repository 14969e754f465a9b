/*
 * Forwards each incoming frame to one swappable sink, after a per-frame listener and an optional
 * filter. A per-sink in-flight count lets replaceSink block until the previous sink has returned
 * from every delivery. After each delivery, a one-shot frame callback and one-shot per-target
 * observations fire. The hooks sit in atomic references or a copy-on-write list, so any thread can
 * change them while frames flow.
 */
package app.render

import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class VideoSinkRouter : VideoSink {
    @Volatile
    private var sink: VideoSink? = null
    private val lock = Object()
    /**
     * Counts deliveries in progress per sink by reference identity, not by equals.
     */
    private val inFlight = IdentityHashMap<VideoSink, Int>()
    private val frameCallback = AtomicReference<(() -> Unit)?>(null)
    private val frameListener = AtomicReference<((VideoFrame) -> Unit)?>(null)
    private val frameFilter = AtomicReference<((VideoFrame) -> Boolean)?>(null)
    private val observations = CopyOnWriteArrayList<TargetObservation>()

    /** 设置下一帧 hook。 */
    fun setFrameCallback(listener: (() -> Unit)?) {
        frameCallback.set(listener)
    }

    /** 取消下一帧 hook；[listener] 为 null 时直接清除，否则仅当仍是同一个 [listener] 时才清除。 */
    fun clearFrameCallback(listener: (() -> Unit)?) {
        if (listener == null) {
            frameCallback.set(null)
        } else {
            frameCallback.compareAndSet(listener, null)
        }
    }

    /**
     * 设置逐帧 tap；每次收到帧时触发，先于 [frameFilter] / [sink]。
     * [listener] 为 null 时清除。
     */
    fun setFrameListener(listener: ((VideoFrame) -> Unit)?) {
        frameListener.set(listener)
    }

    /** 帧转发前的逐帧过滤；返回 false 时丢弃该帧，为 null 时不生效。 */
    fun setFrameFilter(filter: ((VideoFrame) -> Boolean)?) {
        frameFilter.set(filter)
    }

    fun getSink(): VideoSink? = synchronized(lock) { sink }

    fun addObservation(target: VideoSink, listener: () -> Unit) {
        observations += TargetObservation(target, listener)
    }

    fun removeObservations(target: VideoSink) {
        observations.removeAll { it.target === target }
    }

    /**
     * New frames go to next at once, and the call then waits, with the monitor released, until the
     * previous sink's count reaches zero. Calling it from inside that sink's onFrame on the same
     * thread would never see zero. An interrupt restores the flag and returns without waiting.
     */
    fun replaceSink(next: VideoSink?) {
        synchronized(lock) {
            val previous = sink
            sink = next
            while (previous != null && previous !== next && (inFlight[previous] ?: 0) > 0) {
                try {
                    lock.wait()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    override fun onFrame(frame: VideoFrame) {
        // 逐帧 tap 最先触发，在 frameFilter 之前。
        frameListener.get()?.invoke(frame)
        val filter = frameFilter.get()
        if (filter != null && !filter(frame)) {
            return
        }
        val target = synchronized(lock) {
            // With no sink the frame is dropped, and neither the callback nor the observations
            // fire.
            val current = sink ?: return
            inFlight[current] = (inFlight[current] ?: 0) + 1
            current
        }
        try {
            target.onFrame(frame)
        } finally {
            synchronized(lock) {
                // The count drops in finally, so a sink that throws still wakes replaceSink; the
                // exception then skips the hooks below.
                val remaining = (inFlight[target] ?: 1) - 1
                if (remaining <= 0) {
                    inFlight.remove(target)
                    lock.notifyAll()
                } else {
                    inFlight[target] = remaining
                }
            }
        }
        frameCallback.get()?.let { current ->
            if (frameCallback.compareAndSet(current, null)) {
                current()
            }
        }
        for (observation in observations) {
            // Only the thread whose remove succeeds runs the listener, so each observation fires
            // once, after the first frame delivered to its target.
            if (observation.target === target && observations.remove(observation)) {
                observation.listener()
            }
        }
    }

    data class TargetObservation(
        val target: VideoSink,
        val listener: () -> Unit,
    )
}
