/*
 * Takes WebRTC frames from its VideoSink, keeps only the newest, and draws it on a private handler
 * thread into the frame observer built for the shared EGL context, with no on-screen surface. init
 * looks up the EglCore, starts the thread, posts EGL setup and only then publishes the handler
 * that enqueueFrame needs, so frames arriving earlier are dropped. Queued frames are retained and
 * are released after drawing or when a newer frame replaces them. release unpublishes the handler
 * and tears down EGL on the render thread.
 */
package app.render

import android.os.Handler
import android.os.HandlerThread
import app.stream.Logger
import com.dc.dcsdk.render.EglCore
import com.dc.dcsdk.render.FrameRenderObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.EglBase
import org.webrtc.EglRenderer.FrameListener
import org.webrtc.RendererCommon.RendererEvents
import org.webrtc.RendererCommon.ScalingType
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink

/** 无界面的 RTC 画面目标：在离屏 pbuffer 上消费 WebRTC 帧，交给保留的帧存储。 */
internal class HeadlessRtcTarget(private val name: String = "headless-rtc-${nextId()}") : RenderTarget, RtcTarget {
    private val lock = Any()
    private var renderHandler: Handler? = null
    private var pendingFrame: VideoFrame? = null
    /**
     * Set while a drawTask is posted but has not run yet, so a burst of frames posts one task and
     * only the newest frame is drawn.
     */
    private var renderScheduled = false
    @Volatile
    private var paused = false
    private var renderThread: HandlerThread? = null

    private var eglBase: EglBase? = null
    private var surfaceRenderer: FrameRenderObserver? = null
    private var frameDrawer: VideoFrameDrawer? = null
    private var frameCount = 0L
    private var started = false
    private var released = false

    private val videoSink: VideoSink = VideoSink { frame ->
        enqueueFrame(frame)
    }

    override fun getName(): String = name

    override fun getVideoSink(): VideoSink = videoSink

    private val drawTask = Runnable { drawPendingFrame() }

    /**
     * A repeat call, or a call after release, does nothing. With no EglCore for the context, no
     * handler is ever published and every frame is dropped. Setup is posted before the handler is
     * published, so any later drawTask runs after setup on the same looper.
     */
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererEvents?) {
        if (started || released) return
        started = true
        val eglCore = EglContextRegistry.INSTANCE.findRenderer(sharedContext)
        if (eglCore == null) {
            Logger.warn(TAG, "Headless RTC target has no retained frame store; frames are dropped")
            return
        }
        val thread = HandlerThread(RENDER_THREAD_NAME).also { it.start() }
        val handler = Handler(thread.looper)
        renderThread = thread
        handler.post { initOnThread(sharedContext, eglCore, handler) }
        synchronized(lock) {
            if (!released) renderHandler = handler
        }
    }

    override fun enableOutput() {
        paused = false
    }

    override fun disableOutput() {
        paused = true
    }

    override fun setMirror(mirror: Boolean) = Unit

    override fun setScalingType(scalingType: ScalingType) = Unit

    override fun removeFrameListener(listener: FrameListener) = Unit

    override fun addFrameListener(listener: FrameListener, scale: Float) = Unit

    /**
     * Clearing renderHandler stops enqueueFrame from queuing new work. Teardown is queued behind
     * any pending drawTask, so EGL objects are destroyed on the thread that made them current. The
     * wait is capped at RELEASE_WAIT_TIMEOUT_MS, and the looper quits once the messages already
     * queued have run.
     */
    override fun release() {
        if (released) return
        released = true
        val pendingHandler: Handler?
        synchronized(lock) {
            pendingFrame?.release()
            pendingFrame = null
            pendingHandler = renderHandler
            renderHandler = null
        }
        val thread = renderThread
        renderThread = null
        if (pendingHandler != null && thread != null) {
            val latch = CountDownLatch(1)
            val posted = pendingHandler.post { releaseOnHandler(latch) }
            if (posted) runCatching { latch.await(RELEASE_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
        }
        thread?.quitSafely()
    }

    /**
     * On failure it destroys what was built and unpublishes the handler only if it is still this
     * one. A drawTask already queued then finds no renderer and only releases its frame.
     */
    private fun initOnThread(context: EglBase.Context, eglCore: EglCore, handler: Handler) {
        try {
            val base = EglBase.create(context, EglBase.CONFIG_PIXEL_BUFFER)
            eglBase = base
            base.createDummyPbufferSurface()
            base.makeCurrent()
            if (simulateInitFailure) throw IllegalStateException("test: fail headless RTC init")
            frameDrawer = VideoFrameDrawer()
            surfaceRenderer = FrameRenderObserver(eglCore)
        } catch (t: Throwable) {
            Logger.warn(TAG, "Headless RTC target init failed: ${t.message}")
            releaseResources()
            synchronized(lock) {
                if (renderHandler === handler) renderHandler = null
                pendingFrame?.release()
                pendingFrame = null
            }
        }
    }

    private fun enqueueFrame(frame: VideoFrame) {
        if (paused) return
        val handler = synchronized(lock) {
            // These returns leave enqueueFrame itself. Without a handler the frame is never
            // retained. With a task already scheduled, the newer frame replaces the pending one,
            // which is released.
            val current = renderHandler ?: return
            pendingFrame?.release()
            pendingFrame = frame.apply { retain() }
            if (renderScheduled) return
            renderScheduled = true
            current
        }
        // post fails once the looper has quit, so the flag is reset and the retained frame is
        // released.
        if (!handler.post(drawTask)) {
            synchronized(lock) {
                renderScheduled = false
                pendingFrame?.release()
                pendingFrame = null
            }
        }
    }

    private fun drawPendingFrame() {
        val frame: VideoFrame?
        synchronized(lock) {
            // Cleared first, so a frame that arrives during this draw schedules another task.
            renderScheduled = false
            frame = pendingFrame
            pendingFrame = null
        }
        if (frame == null) return
        try {
            val renderer = surfaceRenderer
            val drawer = frameDrawer
            val base = eglBase
            if (renderer != null && drawer != null && base != null && base.hasSurface()) {
                // Timestamps count drawn frames: the first draw gets 1, the next gets 2.
                val timestamp = ++frameCount
                renderer.onDrawFrame(frame, timestamp, drawer)
                renderer.onFramePresented(timestamp)
            }
        } catch (t: Throwable) {
            Logger.warn(TAG, "Headless RTC target draw failed: ${t.message}")
        } finally {
            frame.release()
        }
    }

    private fun releaseOnHandler(latch: CountDownLatch) {
        try {
            releaseResources()
        } finally {
            latch.countDown()
        }
    }

    /**
     * Each step is guarded separately so that one failure does not skip the rest, and the EGL base
     * goes last, after the observer and the drawer.
     */
    private fun releaseResources() {
        runCatching { surfaceRenderer?.onRelease() }
        surfaceRenderer = null
        runCatching { frameDrawer?.release() }
        frameDrawer = null
        runCatching { eglBase?.release() }
        eglBase = null
    }

    companion object {
        private const val RENDER_THREAD_NAME = "DCHeadlessRtc"

        private const val TAG = "HeadlessRtcTarget"
        private const val RELEASE_WAIT_TIMEOUT_MS = 1_000L
        private val nextIdCounter = AtomicLong()

        @Volatile
        var simulateInitFailure = false

        private fun nextId(): Long = nextIdCounter.incrementAndGet()
    }
}
