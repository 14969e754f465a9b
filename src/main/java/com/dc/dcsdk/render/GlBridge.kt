/*
 * Runs video frames from a decoder through a dedicated GL thread. Each frame lands on a
 * SurfaceTexture-backed input Surface and is drawn to a window surface, scaled by the current
 * scale mode, or to a 1x1 pbuffer when no window is shown. Frame-available signals raise a capped
 * pending counter and then schedule either a Choreographer callback or a direct drain. renderFrame
 * latches buffers, looks up geometry, feeds producers and the observer, draws, swaps and sends the
 * ready callback. Public methods may be called from any thread and post their work to glHandler,
 * so most GL state is touched only on that thread. open posts initGl and publishes the input
 * Surface on success, and release posts releaseGl, runs the queued completions and quits the
 * thread.
 */
package com.dc.dcsdk.render

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Surface
import app.stream.FrameParams
import app.stream.Logger
import app.stream.PlayerCallbacks as PlaybackFrameObserver
import app.stream.LifecycleCallback as PlaybackVideoProcessor
import app.stream.RgbaBitmapConverter
import app.render.FrameSnapshotter
import app.render.VolatileValueHolder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Only the companion's create and createHeadless build instances, through open, which starts the
 * GL thread before any posted work can run.
 */
internal class GlBridge private constructor() {
    /**
     * open calls this on the main thread with the new input Surface once initGl succeeds, and only
     * if the bridge is not closed by then.
     */
    fun interface SurfaceListener {
        fun onSurfaceUpdated(surface: Surface)
    }

    /**
     * Width and height are decoded pixel sizes, sarNum and sarDen give the sample aspect ratio,
     * and rotation is in degrees. A width or height of 0 means unknown, and the drawing paths then
     * fall back to the view size or skip the work.
     */
    data class FrameGeometry(
        val width: Int,
        val height: Int,
        val sarNum: Int,
        val sarDen: Int,
        val rotation: Int,
    )

    /**
     * Keeps a texture id, the SurfaceTexture built on it and the Surface that wraps it together,
     * so createInputQueue can finish a whole new queue before bindInputQueue swaps it in.
     */
    class InputQueue(
        val textureId: Int,
        val surfaceTexture: SurfaceTexture,
        val surface: Surface,
    )

    /**
     * draw takes the position matrix for the window draw. finish runs after that draw and performs
     * the optional bitmap capture for the frame.
     */
    class RenderPass(
        val draw: (FloatArray) -> Unit,
        val finish: () -> Unit,
    )

    /**
     * Set by bindInputQueue during initGl and replaced on each renewal. Reading it before initGl
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var inputSurface: Surface
    /**
     * Holds the Surface handed out by getOutputSurface. It is cleared while a renewal or a release
     * is in progress and set again once the new queue is bound.
     */
    private val outputHolder = VolatileValueHolder<Surface>()
    @Volatile
    private var closed = false
    @Volatile
    private var initFailed = false
    /**
     * When true, initGl returns false before touching EGL. open sets it only when failInit is set
     * and the caller supplied onInitFailed.
     */
    private var forceInitFailure = false
    private val glThread = HandlerThread("MediaCodecGlBridge")
    /**
     * Assigned in open right after the thread starts. Public methods check isInitialized before
     * posting to it.
     */
    private lateinit var glHandler: Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Makes sure the release cleanup is posted at most once. open's failure path also claims it,
     * so a later release() only registers its completion.
     */
    private val releaseStarted = AtomicBoolean(false)

    /**
     * Guards releaseCallbacks and the switch of released to true, so no callback can be added
     * after runReleaseCallbacks has taken its snapshot.
     */
    private val lock = Any()
    private val releaseCallbacks = ArrayList<() -> Unit>()
    @Volatile
    private var released = false

    private var listener: SurfaceListener? = null
    private var frameObserver: PlaybackFrameObserver? = null
    private var primaryProducer: FrameRenderer.Producer? = null
    private var secondaryProducer: FrameRenderer.Producer? = null
    private var glReadyCallback: (() -> Unit)? = null
    /**
     * Whether the ready callback was already sent for the content now on screen. It is reset when
     * the window changes, the output is cleared or the input is renewed, so the next presented
     * frame sends it again.
     */
    private var readyNotified = false
    /**
     * True once a buffer from the current input queue has been latched. presentFrames and
     * captureCurrentFrame refuse to work without it, and renewal or a discard clears it.
     */
    private var hasFrame = false
    /**
     * Set in open for a headless start. attachSurface uses it with hasAttachedWindow to detect the
     * first window attach.
     */
    private var startedWithoutSurface = false
    private var hasAttachedWindow = false
    /**
     * Set on the first attach after a headless start. presentFrames refuses to draw without force
     * while it is set, so only a forced present or a newly swapped frame clears it.
     */
    private var redrawPending = false
    @Volatile
    private var renewing = false
    /**
     * Chosen at creation. It selects the newest-buffer drain in drainFrameCount and the direct
     * GL-thread drain in frameAvailableListener.
     */
    private var synchronousInput = false
    private var glInitialized = false
    @Volatile
    private var hasWindowSurface = false
    @Volatile
    private var paused = false
    /**
     * True after the window was cleared to black on purpose. renderFrame resets it when it latches
     * a new frame.
     */
    private var outputCleared = false
    @Volatile
    private var pauseRequested = false
    @Volatile
    private var pauseEpoch = 0L
    @Volatile
    private var surfaceEpoch = 0L
    @Volatile
    private var defaultGeometry = FrameGeometry(0, 0, 0, 0, 0)
    @Volatile
    private var scaleMode = ScaleSupport.ScaleMode.FIT
    /**
     * Registered against each input Surface in bindInputQueue and looked up by buffer timestamp in
     * frameGeometryAt.
     */
    private val frameRegistry = ChannelManager()
    /**
     * Geometry of the last frame drawn to the window. currentGeometry falls back on it after
     * frameGeometry is cleared.
     */
    private var presentedGeometry: FrameGeometry? = null
    /**
     * Geometry of the latest latched frame. A discard or a renewal sets it to null.
     */
    private var frameGeometry: FrameGeometry? = null
    private var useProcessedTexture = false
    @Volatile
    private var inputEpoch = 0L
    private var lastLoggedGeometry: FrameGeometry? = null
    /**
     * Read lazily from GL_MAX_TEXTURE_SIZE the first time renderToBitmap runs, then cached.
     */
    private var maxTextureSize = 0
    private var activeTextureId = -1

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var eglWindowSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var eglPbufferSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    private var inputTexture = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var processedTexture = 0
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var framebufferId = 0

    private var externalProgram = 0
    private var positionAttrib = 0
    private var positionMatrixUniform = 0
    private var texCoordAttrib = 0
    private var texMatrixUniform = 0
    private var textureUniform = 0

    private var program2d = 0
    private var positionAttrib2d = 0
    private var positionMatrixUniform2d = 0
    private var texCoordAttrib2d = 0
    private var texMatrixUniform2d = 0
    private var textureUniform2d = 0

    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var texCoordBuffer: FloatBuffer
    /**
     * The SurfaceTexture transform, refreshed after each successful drain. Redraws and captures
     * reuse it for the last latched buffer.
     */
    private val textureMatrix = FloatArray(16)

    /**
     * Counts frame-available signals not yet latched. incrementPendingFrames caps it at 30.
     */
    private val pendingFrames = AtomicInteger(0)
    /**
     * These two flags let at most one Choreographer callback and one direct drain task be pending
     * at any time.
     */
    private val frameScheduled = AtomicBoolean(false)
    private val drainScheduled = AtomicBoolean(false)
    /**
     * Fetched on the GL thread in initGl, so it belongs to the GL looper and its callbacks run
     * there.
     */
    private var choreographer: Choreographer? = null
    private var droppedFrames = 0
    /**
     * Measured in Choreographer frame-time nanoseconds. logBacklog compares against it to log at
     * most once per second.
     */
    private var lastBacklogLog = 0L
    private var lastSwapErrorLog = 0L
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The flag is cleared before rendering so a signal that arrives during renderFrame can
            // schedule the next callback. The callback then schedules itself again while a backlog
            // remains.
            frameScheduled.set(false)
            if (!isClosed()) {
                renderFrame(frameTimeNanos)
                if (pendingFrames.get() > 0) scheduleFrame()
            }
        }
    }
    /**
     * The listener is posted on glHandler and can still fire for a SurfaceTexture that was already
     * replaced. The identity check drops those stale signals.
     */
    private val frameAvailableListener = SurfaceTexture.OnFrameAvailableListener { texture ->
        if (texture !== surfaceTexture) return@OnFrameAvailableListener
        incrementPendingFrames()
        // Synchronous input drains directly on the GL thread unless the window paces frames.
        if (synchronousInput && !isPresenting()) {
            scheduleFrameDrain()
        } else {
            scheduleFrame()
        }
    }
    @Volatile
    private var holdToken = 0L
    @Volatile
    private var flushPending = false
    /**
     * discardHeldFrame sets this to the current inputEpoch. That keeps isOutputHeld true until the
     * next renewal raises inputEpoch.
     */
    private var discardedInputEpoch = -1L

    fun isInitFailed(): Boolean = initFailed
    fun getInputEpoch(): Long = inputEpoch
    fun getInputSurface(): Surface = inputSurface
    /**
     * Returns the published input Surface only while the bridge is open, initialized and the
     * Surface is still valid. Otherwise it returns null.
     */
    fun getOutputSurface(): Surface? {
        val surface = outputHolder.get()
        if (surface != null && !closed && !initFailed && surface.isValid) {
            return surface
        }
        return null
    }
    fun isReleased(): Boolean = released
    fun isClosed(): Boolean = closed
    fun isPresenting(): Boolean = hasWindowSurface && !paused

    /**
     * Holds while a hold token is set, or while the current input queue is the one whose frame was
     * discarded.
     */
    private fun isOutputHeld(): Boolean = holdToken != 0L || inputEpoch == discardedInputEpoch

    /**
     * A change posts a redraw of the current frame with the new mode. Setting the same mode again
     * does nothing.
     */
    fun setScaleMode(mode: ScaleSupport.ScaleMode) {
        if (scaleMode == mode) return
        scaleMode = mode
        scheduleRenderIfReady()
    }

    fun setAttachEpoch(epoch: Long) {
        surfaceEpoch = epoch
    }

    /**
     * A non-positive size is ignored, so the previous default stays. Rotation is normalized before
     * it is stored.
     */
    fun setFrameGeometry(width: Int, height: Int, sarNum: Int, sarDen: Int, rotation: Int) {
        if (width > 0 && height > 0) {
            defaultGeometry = FrameGeometry(width, height, sarNum, sarDen, ScaleHelper.normalizeRotation(rotation))
        }
    }

    /**
     * Reports whether anything besides the window consumes frames. renderFrame uses it to decide
     * whether a pbuffer frame is worth rendering.
     */
    fun hasFrameProducers(): Boolean =
        frameObserver != null ||
                primaryProducer != null ||
                secondaryProducer != null

    /**
     * Every check re-validates the request on the GL thread. The input queue and the window must
     * be the ones named by epoch and attachEpoch, and a first-attach redraw must still be pending.
     * presentFrames(true) is used because the plain form refuses while redrawPending is set.
     */
    fun redrawOnFirstAttach(epoch: Long, attachEpoch: Long) {
        if (closed) return
        if (::glHandler.isInitialized) {
            glHandler.post {
                if (!closed && !initFailed && !renewing && hasFrame && inputEpoch == epoch &&
                    surfaceEpoch == attachEpoch && redrawPending && presentFrames(true)
                ) {
                    redrawPending = false
                    if (Logger.INSTANCE.isLoggable(1)) {
                        Logger.debug(
                            "MediaCodecGlBridge",
                            "paused frame redrawn on first attach (epoch=$epoch)"
                        )
                    }
                }
            }
        }
    }

    /**
     * The flags are written right away and the posted task reads them when it runs, so when calls
     * overlap the latest request wins.
     */
    fun scheduleResume(epoch: Long) {
        if (!closed && ::glHandler.isInitialized) {
            pauseEpoch = epoch
            pauseRequested = false
            glHandler.post {
                if (!closed) {
                    updatePauseState()
                }
            }
        }
    }

    /**
     * Posting at the front of the queue lets the pause take effect before frame tasks that are
     * already queued can draw to the window.
     */
    fun schedulePauseFront(epoch: Long) {
        if (!closed && ::glHandler.isInitialized) {
            pauseEpoch = epoch
            pauseRequested = true
            glHandler.postAtFrontOfQueue {
                if (!closed) {
                    updatePauseState()
                }
            }
        }
    }

    /**
     * After this call, renderFrame sends new frames to the pbuffer and presentFrames refuses to
     * draw, until releaseHold or discardHeldFrame clears the token.
     */
    fun holdOutput(token: Long) {
        if (!closed) {
            holdToken = token
        }
    }

    /**
     * On the GL thread the frame state is dropped only if the token still matches. Recording the
     * epoch keeps isOutputHeld true until the next renewal. Without a GL thread only the token is
     * compared and cleared.
     */
    fun discardHeldFrame(token: Long) {
        if (closed) return
        if (::glHandler.isInitialized) {
            glHandler.post {
                if (!closed && holdToken == token) {
                    hasFrame = false
                    frameGeometry = null
                    useProcessedTexture = false
                    discardedInputEpoch = inputEpoch
                    holdToken = 0L
                }
            }
            return
        }
        if (holdToken == token) {
            holdToken = 0L
        }
    }

    /**
     * Clears the hold only if the token still matches. It then force-presents the retained frame
     * and sends the ready callback if this content has not sent it yet.
     */
    fun releaseHold(token: Long) {
        if (closed) return
        if (::glHandler.isInitialized) {
            glHandler.post {
                if (!closed && holdToken == token) {
                    holdToken = 0L
                    if (hasFrame && !renewing && presentFrames(true)) {
                        redrawPending = false
                        if (!readyNotified) {
                            readyNotified = true
                            scheduleReadyCallback()
                        }
                    }
                }
            }
            return
        }
        if (holdToken == token) {
            holdToken = 0L
        }
    }

    fun scheduleDeferredFlush() {
        if (!closed && !initFailed && ::glHandler.isInitialized) {
            // flushPending is set before posting, so renderFrame and presentFrames skip at once.
            // The clear itself runs only if endDeferredFlush has not reset the flag by then.
            flushPending = true
            glHandler.post {
                if (!closed && flushPending) {
                    runCatching { clearAndSwap() }
                }
            }
        }
    }

    /**
     * Clears the flag on the calling thread. The optional redraw runs only if no new deferred
     * flush started in the meantime.
     */
    fun endDeferredFlush(redraw: Boolean) {
        if (!closed && ::glHandler.isInitialized) {
            flushPending = false
            if (redraw) {
                glHandler.post {
                    if (!closed && !flushPending) {
                        presentFrames()
                    }
                }
            }
        }
    }

    /**
     * Clears the window to black; presentFrames then refuses until the next decoded frame is
     * rendered, and that frame sends the ready callback again.
     */
    fun scheduleClearRender() {
        if (!closed && !initFailed && ::glHandler.isInitialized) {
            glHandler.post {
                if (!closed) {
                    outputCleared = true
                    readyNotified = false
                    runCatching { clearAndSwap() }
                }
            }
        }
    }

    fun resetReadyNotification() {
        if (closed) return
        if (::glHandler.isInitialized) {
            glHandler.post {
                if (!closed) {
                    readyNotified = false
                }
            }
        }
    }

    /**
     * Redraws the last frame with the current geometry and scale mode, for example after the scale
     * mode changes. It does nothing when no frame is held.
     */
    fun scheduleRenderIfReady() {
        if (closed) return
        if (::glHandler.isInitialized) {
            glHandler.post {
                if (!closed && hasFrame) {
                    presentFrames()
                }
            }
        }
    }

    private fun drainFrameCount(): Int {
        // Synchronous input keeps only the newest buffer; skipped signals count as dropped.
        if (synchronousInput) {
            val available = pendingFrames.getAndSet(0)
            if (available > 1) {
                droppedFrames += available - 1
            }
            return if (available > 0) 1 else 0
        }

        // Compare-and-set loop that takes at most 8 signals per pass. Example: 11 pending returns
        // 8 and leaves 3, and frameCallback then schedules another pass for those.
        while (true) {
            val available = pendingFrames.get()
            if (available <= 0) return 0
            val slice = available.coerceAtMost(8)
            if (pendingFrames.compareAndSet(available, available - slice)) {
                return slice
            }
        }
    }

    /**
     * Builds the GL state in a fixed order: display, config, context, 1x1 pbuffer, the optional
     * window surface, making a surface current, the extension check, then the input queue,
     * programs and buffers. Each failure returns false and leaves what was already created. open's
     * failure path then calls releaseGl to free it.
     */
    private fun initGl(surface: Surface?): Boolean {
        if (forceInitFailure) return false
        return try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) return false
            val version = IntArray(2)
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) return false

            // RGBA8888, ES 2.0, and a config usable for both window and pbuffer surfaces, so one
            // context can switch between them.
            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            if (!EGL14.eglChooseConfig(
                    eglDisplay,
                    configAttribs,
                    0,
                    configs,
                    0,
                    configs.size,
                    numConfigs,
                    0
                )
            ) {
                return false
            }
            val config = configs[0] ?: return false
            eglConfig = config

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            eglContext = EGL14.eglCreateContext(
                eglDisplay,
                config,
                EGL14.EGL_NO_CONTEXT,
                contextAttribs,
                0
            )
            if (eglContext == EGL14.EGL_NO_CONTEXT) return false

            // A 1x1 pbuffer lets the context be made current without a window. Headless start,
            // detach and held output all rely on it.
            val pbufferAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
            )
            eglPbufferSurface = EGL14.eglCreatePbufferSurface(
                eglDisplay,
                eglConfig,
                pbufferAttribs,
                0
            )
            if (eglPbufferSurface == EGL14.EGL_NO_SURFACE) return false

            // With a window, the first draws go straight to it. A headless start makes the pbuffer
            // current instead.
            if (surface != null) {
                val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
                eglWindowSurface = EGL14.eglCreateWindowSurface(
                    eglDisplay,
                    eglConfig,
                    surface,
                    surfaceAttribs,
                    0
                )
                if (eglWindowSurface == EGL14.EGL_NO_SURFACE) return false
                hasWindowSurface = true
                hasAttachedWindow = true
                if (!EGL14.eglMakeCurrent(
                        eglDisplay,
                        eglWindowSurface,
                        eglWindowSurface,
                        eglContext
                    )
                ) {
                    return false
                }
            } else {
                if (!makePbufferCurrent()) return false
            }

            // The external fragment shader declares samplerExternalOES, so the bridge cannot
            // sample SurfaceTexture frames without this extension.
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
            if (!extensions.contains("GL_OES_EGL_image_external")) {
                Logger.warn("MediaCodecGlBridge", "GL_OES_EGL_image_external not supported")
                return false
            }

            // Needs the current context, because it creates the external texture. It also sets
            // inputSurface.
            setupInputQueue()

            if (!createPrograms()) return false

            vertexBuffer = createFloatBuffer(VERTEX_COORDS)
            texCoordBuffer = createFloatBuffer(TEX_COORDS)

            // Must run on the GL thread so the Choreographer belongs to the GL looper.
            choreographer = Choreographer.getInstance()
            attachObservers()
            glInitialized = true
            Logger.debug("MediaCodecGlBridge", "GL bridge initialized successfully")
            true
        } catch (e: Exception) {
            Logger.errorWithThrowable("MediaCodecGlBridge", "GL init failed: ${e.message}", e)
            false
        }
    }

    /**
     * Returns early only when the observer is the same object and processor is null. When the
     * observer changes, the old one's onStop runs before the new one's onStart, both only while a
     * context exists. Producers are taken again from the new observer only if none are held now.
     */
    fun attachFrameObservers(observer: PlaybackFrameObserver?, processor: PlaybackVideoProcessor?) {
        if (closed) return
        if (!::glHandler.isInitialized) return
        glHandler.post {
            if (closed || initFailed) return@post
            val observerChanged = frameObserver !== observer
            val processorChanged = processor != null
            if (!observerChanged && !processorChanged) return@post
            val noContext = eglContext == EGL14.EGL_NO_CONTEXT
            if (!noContext) {
                if (processorChanged) {
                    notifyProcessorDestroyed(null)
                }
                if (observerChanged) {
                    notifyFrameObserverDestroyed(frameObserver)
                }
            }
            if (processorChanged) {
                resetProcessedTexture()
                useProcessedTexture = false
            }
            frameObserver = observer
            if (!noContext) {
                if (processorChanged) {
                    notifyProcessorCreated(null)
                }
                if (observerChanged) {
                    notifyFrameObserverCreated(frameObserver)
                }
                if (observerChanged && primaryProducer == null && secondaryProducer == null) {
                    backfillProducers()
                }
            }
        }
    }

    /**
     * Both programs share one vertex shader. It applies uPositionMatrix to the quad and uTexMatrix
     * to the texture coordinates. The external program samples SurfaceTexture frames and the 2D
     * program samples ordinary textures.
     */
    private fun createPrograms(): Boolean {
        val vertexShader = compileShader(
            GLES20.GL_VERTEX_SHADER,
            """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            uniform mat4 uPositionMatrix;
            uniform mat4 uTexMatrix;
            void main() {
                gl_Position = uPositionMatrix * aPosition;
                vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            }
        """
        ) ?: return false

        val externalFragment = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
        ) ?: return false

        externalProgram = linkProgram(vertexShader, externalFragment) ?: return false
        positionAttrib = GLES20.glGetAttribLocation(externalProgram, "aPosition")
        positionMatrixUniform = GLES20.glGetUniformLocation(externalProgram, "uPositionMatrix")
        texCoordAttrib = GLES20.glGetAttribLocation(externalProgram, "aTexCoord")
        texMatrixUniform = GLES20.glGetUniformLocation(externalProgram, "uTexMatrix")
        textureUniform = GLES20.glGetUniformLocation(externalProgram, "uTexture")

        val twoDFragment = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
        ) ?: return false

        program2d = linkProgram(vertexShader, twoDFragment) ?: return false
        positionAttrib2d = GLES20.glGetAttribLocation(program2d, "aPosition")
        positionMatrixUniform2d = GLES20.glGetUniformLocation(program2d, "uPositionMatrix")
        texCoordAttrib2d = GLES20.glGetAttribLocation(program2d, "aTexCoord")
        texMatrixUniform2d = GLES20.glGetUniformLocation(program2d, "uTexMatrix")
        textureUniform2d = GLES20.glGetUniformLocation(program2d, "uTexture")

        // The shaders stay attached to the linked programs, so deleting them here only flags them.
        // GL frees them together with the programs.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(externalFragment)
        GLES20.glDeleteShader(twoDFragment)
        return true
    }

    /**
     * Returns null and deletes the shader when compilation fails, after logging the info log.
     */
    private fun compileShader(type: Int, source: String): Int? {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            Logger.error(
                "MediaCodecGlBridge",
                "Shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}"
            )
            GLES20.glDeleteShader(shader)
            return null
        }
        return shader
    }

    /**
     * Returns null and deletes the program when linking fails, after logging the info log.
     */
    private fun linkProgram(vertexShader: Int, fragmentShader: Int): Int? {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Logger.error(
                "MediaCodecGlBridge",
                "Program link failed: ${GLES20.glGetProgramInfoLog(program)}"
            )
            GLES20.glDeleteProgram(program)
            return null
        }
        return program
    }

    private fun setupInputQueue() {
        bindInputQueue(createInputQueue())
    }

    /**
     * On failure the SurfaceTexture and texture are freed before rethrowing. When
     * failNewInputQueue is set, an IllegalStateException is thrown instead.
     */
    private fun createInputQueue(): InputQueue {
        if (!failNewInputQueue) {
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            val textureId = textureIds[0]
            var texture: SurfaceTexture? = null
            try {
                // External textures support only clamp-to-edge wrapping. Linear filtering smooths
                // the scaled draw.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE
                )
                texture = SurfaceTexture(textureId)
                return InputQueue(textureId, texture, Surface(texture))
            } catch (throwable: Throwable) {
                runCatching { texture?.release() }
                runCatching { GLES20.glDeleteTextures(1, intArrayOf(textureId), 0) }
                throw throwable
            }
        }
        error("test: fail new input queue")
    }

    /**
     * The frame-available listener is delivered on glHandler, so counting and scheduling happen on
     * the GL thread. Registering the Surface lets frameRegistry answer timestamp lookups for this
     * queue.
     */
    private fun bindInputQueue(queue: InputQueue) {
        inputTexture = queue.textureId
        surfaceTexture = queue.surfaceTexture
        inputSurface = queue.surface
        queue.surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, glHandler)
        ChannelManager.register(queue.surface, frameRegistry)
    }

    /**
     * Producers come from the observer's renderer only when the observer is a FrameSnapshotter.
     * Otherwise they stay null.
     */
    private fun attachObservers() {
        val snapshotter = frameObserver as? FrameSnapshotter
        val renderer = snapshotter?.getRenderer()
        primaryProducer = renderer?.primaryProducer()
        secondaryProducer = renderer?.secondaryProducer()
        notifyProcessorCreated(null)
        notifyFrameObserverCreated(frameObserver)
    }

    /**
     * releaseGl calls this only while a surface is current, so the producers can free their GL
     * objects.
     */
    private fun detachProducers() {
        primaryProducer?.release()
        primaryProducer = null
        secondaryProducer?.release()
        secondaryProducer = null
        notifyProcessorDestroyed(null)
        notifyFrameObserverDestroyed(frameObserver)
    }

    private fun notifyFrameObserverCreated(observer: PlaybackFrameObserver?) {
        // A failing callback is logged and swallowed, so one faulty observer cannot abort GL setup
        // or teardown. The three wrappers below work the same way.
        runCatching { observer?.onStart() }.exceptionOrNull()?.let { e ->
            Logger.warn(
                "MediaCodecGlBridge",
                "PlaybackFrameObserver onGlContextCreated failed: ${e.message}"
            )
        }
    }

    private fun notifyFrameObserverDestroyed(observer: PlaybackFrameObserver?) {
        runCatching { observer?.onStop() }.exceptionOrNull()?.let { e ->
            Logger.warn(
                "MediaCodecGlBridge",
                "PlaybackFrameObserver onGlContextDestroyed failed: ${e.message}"
            )
        }
    }

    private fun notifyProcessorCreated(processor: PlaybackVideoProcessor?) {
        runCatching { processor?.onStart() }.exceptionOrNull()?.let { e ->
            Logger.warn(
                "MediaCodecGlBridge",
                "PlaybackVideoProcessor onGlContextCreated failed: ${e.message}"
            )
        }
    }

    private fun notifyProcessorDestroyed(processor: PlaybackVideoProcessor?) {
        runCatching { processor?.onStop() }.exceptionOrNull()?.let { e ->
            Logger.warn(
                "MediaCodecGlBridge",
                "PlaybackVideoProcessor onGlContextDestroyed failed: ${e.message}"
            )
        }
    }

    /**
     * Compare-and-set loop. Once the counter reaches 30, further signals are counted in
     * droppedFrames instead.
     */
    private fun incrementPendingFrames() {
        while (true) {
            val current = pendingFrames.get()
            if (current >= 30) {
                droppedFrames++
                return
            }
            if (pendingFrames.compareAndSet(current, current + 1)) return
        }
    }

    /**
     * Stays quiet for a normal single-frame drain with nothing left over. Otherwise it logs at
     * most once per second and resets droppedFrames, so each log line covers one interval.
     */
    private fun logBacklog(drained: Int, now: Long) {
        val pending = pendingFrames.get()
        if (drained <= 1 && pending <= 0 && droppedFrames <= 0) return
        if (now - lastBacklogLog < 1_000_000_000L) return
        Logger.debug(
            "MediaCodecGlBridge",
            "Frame backlog drained=$drained, pending=$pending, droppedPending=$droppedFrames"
        )
        droppedFrames = 0
        lastBacklogLog = now
    }

    private fun logFrameGeometry(
        geometry: FrameGeometry,
        timestamp: Long,
        targetWidth: Int,
        targetHeight: Int,
        contentWidth: Int,
        contentHeight: Int
    ) {
        // Logs only when the geometry differs from the one logged last, not once per frame.
        if (geometry == lastLoggedGeometry) return
        lastLoggedGeometry = geometry
        Logger.debug(
            "MediaCodecGlBridge",
            "frame geometry ${geometry.width}x${geometry.height} sar=${geometry.sarNum}:${geometry.sarDen}" +
                " rot=${geometry.rotation} ts=$timestamp target=${targetWidth}x$targetHeight" +
                " content=${contentWidth}x$contentHeight mode=$scaleMode"
        )
    }

    /**
     * The registry supplies size and sample aspect ratio for the buffer timestamp, while rotation
     * always comes from defaultGeometry.
     */
    private fun frameGeometryAt(timestamp: Long): FrameGeometry {
        val fallback = defaultGeometry
        val entry = frameRegistry.geometryAt(timestamp) ?: return fallback
        return FrameGeometry(entry.width, entry.height, entry.sarNum, entry.sarDen, fallback.rotation)
    }

    /**
     * Prefers the latest latched geometry when it has a positive size, then the last presented
     * one, then the default.
     */
    private fun currentGeometry(): FrameGeometry {
        val latest = frameGeometry
        if (latest != null && latest.width > 0 && latest.height > 0) {
            return latest
        }
        return presentedGeometry ?: defaultGeometry
    }

    /**
     * Runs on the GL thread, from frameCallback or a direct drain. Buffers are latched even while
     * output is held, paused or flushing, which keeps the SurfaceTexture queue moving. Drawing to
     * the window happens only when a window exists and nothing blocks it. Otherwise the frame goes
     * at most to the producers through the pbuffer.
     */
    private fun renderFrame(frameTimeNanos: Long) {
        if (closed) return
        val texture = surfaceTexture ?: return
        try {
            // Being held or paused both redirect the frame to the pbuffer, so the window keeps its
            // last picture.
            val useWindow = !isOutputHeld() &&
                eglWindowSurface != EGL14.EGL_NO_SURFACE &&
                !paused
            val targetSurface = if (useWindow) eglWindowSurface else eglPbufferSurface
            if (targetSurface == EGL14.EGL_NO_SURFACE) return
            if (!EGL14.eglMakeCurrent(eglDisplay, targetSurface, targetSurface, eglContext)) return

            // With nothing latched, the frame state stays as it was and nothing is drawn.
            val drained = drainTexture(texture)
            if (drained <= 0) return
            // During a deferred flush the buffers are consumed but not recorded, so hasFrame and
            // the geometry keep their earlier values.
            if (flushPending) return

            outputCleared = false
            hasFrame = true
            val baseGeometry = frameGeometryAt(texture.timestamp)
            frameGeometry = baseGeometry
            useProcessedTexture = false

            // During a renewal the state is updated but nothing is drawn. The buffer belongs to a
            // queue that is about to be replaced.
            if (renewing) return

            if (!useWindow) {
                // The pbuffer keeps frame producers fed while no window is presented.
                if (hasFrameProducers()) {
                    renderFrameToSize(texture, baseGeometry)
                }
                return
            }

            // A positive frameDelayMs blocks the GL thread for that many milliseconds before each
            // window draw.
            frameDelayMs.takeIf { it > 0L }?.let { SystemClock.sleep(it) }
            val widthArray = IntArray(1)
            val heightArray = IntArray(1)
            EGL14.eglQuerySurface(eglDisplay, eglWindowSurface, EGL14.EGL_WIDTH, widthArray, 0)
            EGL14.eglQuerySurface(eglDisplay, eglWindowSurface, EGL14.EGL_HEIGHT, heightArray, 0)
            if (widthArray[0] <= 0 || heightArray[0] <= 0) return
            val viewWidth = widthArray[0]
            val viewHeight = heightArray[0]

            if (!EGL14.eglMakeCurrent(
                    eglDisplay,
                    eglWindowSurface,
                    eglWindowSurface,
                    eglContext
                )
            ) {
                return
            }

            presentedGeometry = baseGeometry
            // If the geometry size is unknown, the view size is used, so the layout keeps the
            // window's own aspect.
            val geometryWidth = if (baseGeometry.width > 0) {
                baseGeometry.width
            } else {
                viewWidth
            }
            val geometryHeight = if (baseGeometry.height > 0) {
                baseGeometry.height
            } else {
                viewHeight
            }
            // When the layout is null, the position matrix only rotates and the frame fills the
            // whole viewport.
            val layout = ScalePolicy.computeLayout(
                geometryWidth,
                geometryHeight,
                baseGeometry.sarNum,
                baseGeometry.sarDen,
                baseGeometry.rotation,
                viewWidth,
                viewHeight,
                scaleMode
            )
            val scaleMatrix = layout?.let {
                ScalePolicy.positionMatrix(baseGeometry.rotation, it.scaleX, it.scaleY)
            } ?: ScaleHelper.rotationMatrix(baseGeometry.rotation)

            // The content size feeds the primary producer pass and the log. Each side is rounded
            // and kept at 1 or more.
            val contentWidth =
                layout?.contentWidth?.roundToInt()?.coerceAtLeast(1) ?: viewWidth
            val contentHeight =
                layout?.contentHeight?.roundToInt()?.coerceAtLeast(1) ?: viewHeight
            logFrameGeometry(
                baseGeometry,
                texture.timestamp,
                viewWidth,
                viewHeight,
                contentWidth,
                contentHeight
            )

            // A null result means the snapshotter declined the frame. Then nothing is drawn or
            // swapped and no ready callback is sent.
            val pass = prepareFrame(
                texture,
                baseGeometry,
                geometryWidth,
                geometryHeight,
                contentWidth,
                contentHeight
            ) ?: return

            // The whole window is cleared to black first, so the letterbox bars left by the layout
            // stay black.
            GLES20.glViewport(0, 0, viewWidth, viewHeight)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            pass.draw(scaleMatrix)
            pass.finish()

            EGLExt.eglPresentationTimeANDROID(
                eglDisplay,
                eglWindowSurface,
                System.nanoTime()
            )
            // After a failed swap, endFrame and the ready callback are skipped, so the next
            // successful swap does them.
            if (!EGL14.eglSwapBuffers(eglDisplay, eglWindowSurface)) {
                // Swap failures are logged at most once every five seconds.
                val swapNow = System.nanoTime()
                if (lastSwapErrorLog == 0L || swapNow - lastSwapErrorLog >= 5_000_000_000L) {
                    lastSwapErrorLog = swapNow
                    Logger.warn(
                        "MediaCodecGlBridge",
                        "eglSwapBuffers failed: 0x${Integer.toHexString(EGL14.eglGetError())}"
                    )
                }
                return
            }

            // Producers finish only after the window swap succeeded. The swap error timer then
            // restarts, so the next failure logs at once.
            primaryProducer?.endFrame()
            secondaryProducer?.endFrame()
            redrawPending = false
            lastSwapErrorLog = 0L
            logBacklog(drained, frameTimeNanos)

            // Sent once per content change. Flows that reset readyNotified make the next drawn
            // frame send it again.
            if (!readyNotified) {
                readyNotified = true
                scheduleReadyCallback()
            }
        } catch (e: Exception) {
            Logger.warn("MediaCodecGlBridge", "renderFrame failed: ${e.message}")
        }
    }

    /**
     * Calls updateTexImage once per counted signal and stops at the first failure. The transform
     * matrix is read only if at least one buffer was latched.
     */
    private fun drainTexture(texture: SurfaceTexture): Int {
        val frameCount = drainFrameCount()
        if (frameCount <= 0) return 0
        var drained = 0
        while (drained < frameCount) {
            try {
                texture.updateTexImage()
                drained += 1
            } catch (e: RuntimeException) {
                Logger.warn(
                    "MediaCodecGlBridge",
                    "updateTexImage failed while draining: ${e.message}"
                )
                break
            }
        }
        if (drained > 0) {
            texture.getTransformMatrix(textureMatrix)
        }
        return drained
    }

    /**
     * Fails when the pbuffer does not exist, for example after releaseGl.
     */
    private fun makePbufferCurrent(): Boolean {
        if (eglPbufferSurface == EGL14.EGL_NO_SURFACE) return false
        return EGL14.eglMakeCurrent(
            eglDisplay,
            eglPbufferSurface,
            eglPbufferSurface,
            eglContext
        )
    }

    /**
     * The new surface is made current before the old one is destroyed, so a failure leaves the
     * previous window in use. An attach clears paused and readyNotified. While a flush, a clear or
     * a hold is active, the window is painted black at once so no old content appears.
     */
    private fun attachWindowSurface(surface: Surface): Boolean {
        val config = eglConfig ?: return false
        val newSurface = try {
            EGL14.eglCreateWindowSurface(
                eglDisplay, config, surface, intArrayOf(EGL14.EGL_NONE), 0
            )
        } catch (_: Throwable) {
            EGL14.EGL_NO_SURFACE
        }
        if (newSurface == EGL14.EGL_NO_SURFACE) return false
        if (!EGL14.eglMakeCurrent(eglDisplay, newSurface, newSurface, eglContext)) {
            EGL14.eglDestroySurface(eglDisplay, newSurface)
            return false
        }
        val previous = eglWindowSurface
        eglWindowSurface = newSurface
        hasWindowSurface = true
        paused = false
        readyNotified = false
        if (previous != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, previous)
        }
        if (!flushPending && !outputCleared && !isOutputHeld()) return true
        return clearAndSwap()
    }

    private fun clearAndSwap(): Boolean {
        // Without a window, or while paused, there is nothing to clear, so it reports success.
        if (eglWindowSurface == EGL14.EGL_NO_SURFACE || paused) return true
        if (!EGL14.eglMakeCurrent(eglDisplay, eglWindowSurface, eglWindowSurface, eglContext)) {
            return false
        }
        val dimensions = querySurfaceSize() ?: return false
        // Example: a 1920x1080 window is packed as (1920 shl 32) or 1080. ushr 32 gives 1920, and
        // toInt keeps the low 1080.
        GLES20.glViewport(
            0,
            0,
            (dimensions ushr 32).toInt(),
            dimensions.toInt()
        )
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        return EGL14.eglSwapBuffers(eglDisplay, eglWindowSurface)
    }

    // Packs the window surface size as (width << 32) | height.
    private fun querySurfaceSize(): Long? {
        val width = IntArray(1)
        val height = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, eglWindowSurface, EGL14.EGL_WIDTH, width, 0)
        EGL14.eglQuerySurface(eglDisplay, eglWindowSurface, EGL14.EGL_HEIGHT, height, 0)
        if (width[0] <= 0 || height[0] <= 0) return null
        return (width[0].toLong() shl 32) or (height[0].toLong() and 0xffffffffL)
    }

    /**
     * Reads tightly packed RGBA rows, a stride of width*4 bytes, from the bound framebuffer. Any
     * GL error makes it return null.
     */
    private fun readBitmap(width: Int, height: Int): Bitmap? {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return null
        return RgbaBitmapConverter.INSTANCE.toBitmap(buffer, width, height, width * 4, true)
    }

    // Redraws the last frame, repeating once if the window size changed during the swap.
    private fun presentFrames(force: Boolean = false): Boolean {
        // Refuses while the output is blocked, with no window, when paused, with no frame or
        // during a renewal. Plain calls also refuse while a first-attach redraw is pending.
        if (flushPending || outputCleared || isOutputHeld()) return false
        if (eglWindowSurface == EGL14.EGL_NO_SURFACE || paused || !hasFrame || renewing) {
            return false
        }
        if (redrawPending && !force) return false
        if (!EGL14.eglMakeCurrent(eglDisplay, eglWindowSurface, eglWindowSurface, eglContext)) {
            return false
        }
        var lastSize = 0L
        // The first pass always draws, because lastSize starts at 0. The second pass queries again
        // and returns true if the size is unchanged. Example: 1080x1920 before the swap and
        // 1920x1080 after it leads to one more draw.
        repeat(2) {
            val dimensions = querySurfaceSize() ?: return false
            if (dimensions == lastSize) return true
            val viewWidth = (dimensions ushr 32).toInt()
            val viewHeight = dimensions.toInt()
            val geometry = currentGeometry()
            val layout = ScalePolicy.computeLayout(
                geometry.width,
                geometry.height,
                geometry.sarNum,
                geometry.sarDen,
                geometry.rotation,
                viewWidth,
                viewHeight,
                scaleMode
            )
            val scaleMatrix = layout?.let {
                ScalePolicy.positionMatrix(geometry.rotation, it.scaleX, it.scaleY)
            } ?: ScaleHelper.rotationMatrix(geometry.rotation)
            GLES20.glViewport(0, 0, viewWidth, viewHeight)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // A redraw uses the last latched buffer and its transform. It does not touch
            // producers, observers or the capture.
            drawCurrentFrame(scaleMatrix)
            if (!EGL14.eglSwapBuffers(eglDisplay, eglWindowSurface)) return false
            lastSize = dimensions
        }
        return true
    }

    /**
     * A pause holds only if it was requested, its epoch matches the attached window and a window
     * exists. On resume, the last frame is redrawn and any backlog is scheduled.
     */
    private fun updatePauseState() {
        val next = pauseRequested &&
            pauseEpoch == surfaceEpoch &&
            eglWindowSurface != EGL14.EGL_NO_SURFACE
        if (next == paused) return
        paused = next
        if (!next) {
            if (hasFrame) {
                presentFrames()
            }
            if (pendingFrames.get() > 0) {
                scheduleFrame()
            }
        }
    }

    /**
     * The producers are created with the context current, on the pbuffer if needed. If creating
     * one throws, both are released and cleared, so none is left half-made.
     */
    private fun backfillProducers() {
        val snapshotter = frameObserver as? FrameSnapshotter ?: return
        val renderer = snapshotter.getRenderer() ?: return
        try {
            if (EGL14.eglGetCurrentContext() == eglContext || makePbufferCurrent()) {
                primaryProducer = renderer.primaryProducer()
                secondaryProducer = renderer.secondaryProducer()
            }
        } catch (throwable: Throwable) {
            runCatching { primaryProducer?.release() }
            runCatching { secondaryProducer?.release() }
            primaryProducer = null
            secondaryProducer = null
            Logger.warn(
                "MediaCodecGlBridge",
                "backfill retained frame producers failed: ${throwable.message}"
            )
        }
    }

    /**
     * Order: both producers begin, the observer gets the frame event, and the snapshotter may
     * decline it, which returns null. Then the secondary producer renders at the rotated texture
     * size and the primary one at the target size. The observer gets a copy of the texture matrix,
     * so it cannot change the one used to draw.
     */
    private fun prepareFrame(
        texture: SurfaceTexture,
        geometry: FrameGeometry,
        width: Int,
        height: Int,
        targetWidth: Int,
        targetHeight: Int
    ): RenderPass? {
        primaryProducer?.beginFrame()
        secondaryProducer?.beginFrame()
        val params = FrameParams(
            inputTexture,
            width,
            height,
            geometry.rotation,
            texture.timestamp,
            textureMatrix.clone()
        )
        dispatchFrameCallback(params)
        val snapshotter = frameObserver as? FrameSnapshotter
        if (snapshotter != null && !snapshotter.offerFrame(params)) return null
        val pathId = chooseRenderPath(params)
        activeTextureId = pathId
        useProcessedTexture = pathId != -1 && pathId == processedTexture
        val drawFn: (FloatArray) -> Unit = { matrix ->
            if (pathId != -1) {
                draw2dTexture(pathId, IDENTITY_MATRIX, matrix)
            } else {
                drawExternalTexture(inputTexture, textureMatrix, matrix)
            }
        }
        // Producer passes and the capture get rotation only, with no aspect scaling. The window
        // draw gets its scaled matrix later through RenderPass.draw.
        val screenMatrix = ScaleHelper.rotationMatrix(geometry.rotation)
        // Example: a 1920x1080 frame at 90 degrees gives texWidth 1080 and texHeight 1920. If the
        // geometry size is unknown, both are 0.
        val canSwap = geometry.rotation == 90 || geometry.rotation == 270
        val validGeometry = geometry.width > 0 && geometry.height > 0
        val texWidth = if (validGeometry) {
            if (canSwap) height else width
        } else {
            0
        }
        val texHeight = if (validGeometry) {
            if (canSwap) width else height
        } else {
            0
        }
        secondaryProducer?.renderPass(texWidth, texHeight) { passWidth, passHeight ->
            GLES20.glViewport(0, 0, passWidth, passHeight)
            drawFn(screenMatrix)
        }
        primaryProducer?.renderPass(targetWidth, targetHeight) { passWidth, passHeight ->
            GLES20.glViewport(0, 0, passWidth, passHeight)
            drawFn(screenMatrix)
        }
        // The capture falls back to the target size when the texture size is unknown.
        return RenderPass(drawFn) {
            captureFrameBitmap(
                params.timestampUs,
                if (texWidth > 0) texWidth else targetWidth,
                if (texHeight <= 0) targetHeight else texHeight,
            ) {
                drawFn(screenMatrix)
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun chooseRenderPath(params: FrameParams): Int = -1

    /**
     * Exceptions from onEvent are logged and dropped.
     */
    private fun dispatchFrameCallback(params: FrameParams) {
        val observer = frameObserver ?: return
        try {
            observer.onEvent(params)
        } catch (e: Throwable) {
            Logger.warn("MediaCodecGlBridge", "PlaybackFrameObserver threw: ${e.message}")
        }
    }

    /**
     * Used for redraws and captures. It repeats whichever texture path the last prepareFrame
     * chose.
     */
    private fun drawCurrentFrame(positionMatrix: FloatArray) {
        val textureId = activeTextureId
        if (useProcessedTexture && textureId != -1 && textureId == processedTexture) {
            draw2dTexture(textureId, IDENTITY_MATRIX, positionMatrix)
            return
        }
        drawExternalTexture(inputTexture, textureMatrix, positionMatrix)
    }

    /**
     * Draws a full-screen quad as a four-vertex triangle strip, then unbinds the texture and
     * program so later GL calls find the state clean.
     */
    private fun draw2dTexture(textureId: Int, texMatrix: FloatArray, positionMatrix: FloatArray) {
        GLES20.glUseProgram(program2d)
        GLES20.glUniformMatrix4fv(positionMatrixUniform2d, 1, false, positionMatrix, 0)
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(positionAttrib2d, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionAttrib2d)
        texCoordBuffer.position(0)
        GLES20.glVertexAttribPointer(texCoordAttrib2d, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)
        GLES20.glEnableVertexAttribArray(texCoordAttrib2d)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureUniform2d, 0)
        GLES20.glUniformMatrix4fv(texMatrixUniform2d, 1, false, texMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttrib2d)
        GLES20.glDisableVertexAttribArray(texCoordAttrib2d)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }

    /**
     * Same as draw2dTexture, but for the SurfaceTexture's external texture. It applies the matrix
     * from the latest drain.
     */
    private fun drawExternalTexture(textureId: Int, texMatrix: FloatArray, positionMatrix: FloatArray) {
        GLES20.glUseProgram(externalProgram)
        GLES20.glUniformMatrix4fv(positionMatrixUniform, 1, false, positionMatrix, 0)
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        texCoordBuffer.position(0)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(textureUniform, 0)
        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, texMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
    }

    /**
     * The pbuffer path. The producer size comes from the display size stretched by its aspect
     * ratio. Example: if displaySize returns width 720 with aspect 16:15, the width becomes 768.
     * endFrame runs before finish, because no window swap follows.
     */
    private fun renderFrameToSize(texture: SurfaceTexture, geometry: FrameGeometry) {
        if (geometry.width <= 0 || geometry.height <= 0) return
        val size = ScaleHelper.displaySize(
            geometry.width,
            geometry.height,
            geometry.sarNum,
            geometry.sarDen,
            geometry.rotation
        )
        val pixelAspect = if (size.aspectNum > 0 && size.aspectDen > 0) {
            size.aspectNum.toFloat() / size.aspectDen
        } else {
            1f
        }
        val width = (size.width * pixelAspect).roundToInt().coerceAtLeast(1)
        val height = size.height.coerceAtLeast(1)
        val pass = prepareFrame(texture, geometry, geometry.width, geometry.height, width, height)
            ?: return
        primaryProducer?.endFrame()
        secondaryProducer?.endFrame()
        pass.finish()
    }

    /**
     * A bitmap is rendered only when the observer is a FrameSnapshotter that wants this timestamp
     * and the size is positive.
     */
    private fun captureFrameBitmap(timestamp: Long, width: Int, height: Int, draw: () -> Unit) {
        val snapshotter = frameObserver as? FrameSnapshotter
        if (snapshotter != null && width > 0 && height > 0 && snapshotter.getHasFrame(timestamp)) {
            val bitmap = renderToBitmap(width, height, draw)
            if (bitmap != null) {
                snapshotter.copyToBitmap(bitmap)
            }
        }
    }

    // Renders into an offscreen texture, scaled to the max texture size and a 64 MiB pixel budget.
    private fun renderToBitmap(width: Int, height: Int, draw: () -> Unit): Bitmap? {
        if (maxTextureSize <= 0) {
            val maxSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0)
            maxTextureSize = maxSize[0].coerceAtLeast(1)
        }
        // Example: for 8000x4000 with a 4096 limit, sizeScale is 0.512 and the budget term is
        // about 0.724. The smaller one wins, giving 4096x2048.
        val sizeScale = Math.min(1.0, maxTextureSize.toDouble() / Math.max(width, height))
        val widthD = width.toDouble()
        val heightD = height.toDouble()
        val scale = Math.min(sizeScale, Math.min(1.0, Math.sqrt(6.7108864E7 / (widthD * heightD * 4))))
        val outWidth = (widthD * scale).toInt().coerceAtLeast(1)
        val outHeight = (heightD * scale).toInt().coerceAtLeast(1)
        val ids = IntArray(2)
        val previousFramebuffer = IntArray(1)
        val previousViewport = IntArray(4)
        // The caller's framebuffer and viewport are saved here and restored in finally, so the
        // window draw that may follow is not disturbed. The temporary texture and framebuffer are
        // always deleted.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
        try {
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glGenFramebuffers(1, ids, 1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                outWidth,
                outHeight,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
            )
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                ids[0],
                0
            )
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                return null
            }
            GLES20.glViewport(0, 0, outWidth, outHeight)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            draw()
            return readBitmap(outWidth, outHeight)
        } catch (e: Throwable) {
            Logger.warn("MediaCodecGlBridge", "capture frame bitmap failed: ${e.message}")
            return null
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0])
            GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3])
            if (ids[1] != 0) {
                GLES20.glDeleteFramebuffers(1, ids, 1)
            }
            if (ids[0] != 0) {
                GLES20.glDeleteTextures(1, ids, 0)
            }
        }
    }

    /**
     * Renders the retained frame off screen on whichever surface can be made current. Example: a
     * 1920x1080 frame at 90 degrees yields a 1080x1920 bitmap.
     */
    private fun captureCurrentFrame(): Bitmap? {
        if (!hasFrame) return null
        val targetSurface = if (eglWindowSurface != EGL14.EGL_NO_SURFACE && !paused) {
            eglWindowSurface
        } else {
            eglPbufferSurface
        }
        if (targetSurface == EGL14.EGL_NO_SURFACE) return null
        if (!EGL14.eglMakeCurrent(
                eglDisplay,
                targetSurface,
                targetSurface,
                eglContext
            )
        ) {
            return null
        }

        val geometry = currentGeometry()
        if (geometry.width <= 0 || geometry.height <= 0) return null
        val isSwap = geometry.rotation == 90 || geometry.rotation == 270
        val rotationMatrix = ScaleHelper.rotationMatrix(geometry.rotation)
        return renderToBitmap(
            if (isSwap) geometry.height else geometry.width,
            if (isSwap) geometry.width else geometry.height,
        ) {
            drawCurrentFrame(rotationMatrix)
        }
    }

    /**
     * glVertexAttribPointer reads client arrays from the buffer directly, so it must be a direct
     * buffer in native byte order.
     */
    private fun createFloatBuffer(values: FloatArray): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(values)
        buffer.position(0)
        return buffer
    }

    /**
     * Falls back to the external input texture for later draws and forgets the stored buffer size.
     */
    private fun resetProcessedTexture() {
        activeTextureId = -1
        useProcessedTexture = false
        if (processedTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(processedTexture), 0)
            processedTexture = 0
        }
        bufferWidth = 0
        bufferHeight = 0
    }

    /**
     * Clearing surfaceEpoch means pause requests made for the old window can no longer match.
     * Every caller shown makes the pbuffer current first, so the window is not current when it is
     * destroyed.
     */
    private fun destroyWindowSurface() {
        hasWindowSurface = false
        paused = false
        surfaceEpoch = 0L
        if (eglWindowSurface == EGL14.EGL_NO_SURFACE) return
        EGL14.eglDestroySurface(eglDisplay, eglWindowSurface)
        eglWindowSurface = EGL14.EGL_NO_SURFACE
    }

    /**
     * Posting to glHandler makes postFrameCallback run on the looper the Choreographer belongs to.
     * If the bridge is closed or the Choreographer is gone, the flag is cleared again.
     */
    private fun scheduleFrame() {
        if (frameScheduled.compareAndSet(false, true)) {
            glHandler.post {
                val currentChoreographer = choreographer
                if (!closed && currentChoreographer != null) {
                    currentChoreographer.postFrameCallback(frameCallback)
                } else {
                    frameScheduled.set(false)
                }
            }
        }
    }

    /**
     * A direct drain renders once and repeats while a backlog remains and no window paces the
     * frames. A window that starts presenting hands pacing back to frameCallback.
     */
    private fun scheduleFrameDrain() {
        if (!drainScheduled.compareAndSet(false, true)) return
        glHandler.post {
            drainScheduled.set(false)
            if (!closed) {
                renderFrame(System.nanoTime())
                if (pendingFrames.get() > 0 && !isPresenting()) {
                    scheduleFrameDrain()
                }
            }
        }
    }

    /**
     * The ready callback always runs on the main thread, and only if the bridge is still open
     * then.
     */
    private fun scheduleReadyCallback() {
        mainHandler.post {
            if (!closed) glReadyCallback?.invoke()
        }
    }

    /**
     * The callback runs once on the main thread. The one exception is when no GL thread exists,
     * where it runs right away on the caller's thread. On the first attach after a headless start,
     * the redraw is deferred by setting redrawPending. Otherwise the last frame is redrawn at once
     * and the ready callback is sent.
     */
    fun attachSurface(surface: Surface, epoch: Long, callback: (Boolean) -> Unit) {
        if (!closed && ::glHandler.isInitialized) {
            val accepted = glHandler.post {
                if (closed) {
                    mainHandler.post { callback(false) }
                    return@post
                }
                val attached = attachWindowSurface(surface)
                // Evaluated before hasAttachedWindow is set below, so only the very first
                // successful attach counts.
                val firstAttach = attached && startedWithoutSurface && !hasAttachedWindow
                if (attached) {
                    surfaceEpoch = epoch
                    hasAttachedWindow = true
                }
                if (firstAttach) {
                    redrawPending = true
                }
                val redrawn = !firstAttach && attached && hasFrame && presentFrames()
                mainHandler.post {
                    callback(if (!closed) attached else false)
                }
                if (redrawn) {
                    readyNotified = true
                    scheduleReadyCallback()
                }
            }
            if (!accepted) {
                mainHandler.post { callback(false) }
            }
            return
        }
        callback(false)
    }

    fun renewInputQueue(
        callback: (Surface?) -> Unit,
        clear: Boolean,
        awaitBarrier: Boolean,
        dropOnFailure: Boolean,
    ) {
        // Only one renewal at a time. A second call while renewing gets null at once.
        if (closed || initFailed || renewing || !::glHandler.isInitialized) {
            callback(null)
            return
        }
        renewing = true
        val latch = CountDownLatch(1)
        val posted = glHandler.post {
            // The latch is released as soon as the task starts, so awaitBarrier only waits until
            // all earlier GL tasks have run, not for the swap itself.
            latch.countDown()
            var surface: Surface? = null
            if (!closed) {
                try {
                    surface = swapInputQueue(clear, dropOnFailure)
                } catch (e: Throwable) {
                    Logger.warn("MediaCodecGlBridge", "renew input queue crashed: ${e.message}")
                    runCatching {
                        if (eglWindowSurface != EGL14.EGL_NO_SURFACE && makePbufferCurrent()) {
                            destroyWindowSurface()
                        }
                    }
                    readyNotified = false
                }
            }
            // renewing is cleared only when a Surface came back. The callback on the main thread
            // gets that Surface, or null if the bridge was closed.
            if (surface != null) {
                renewing = false
            }
            val renewed = surface
            mainHandler.post { callback(if (closed) null else renewed) }
        }
        if (!posted) {
            renewing = false
            mainHandler.post { callback(null) }
            return
        }
        // Waiting on the GL thread itself would block the task it waits for, so the wait is
        // skipped there. Elsewhere it waits at most 500 ms.
        if (awaitBarrier && Looper.myLooper() != glHandler.looper) {
            val start = System.nanoTime()
            var reached = false
            try {
                reached = latch.await(500L, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            val elapsedMs = (System.nanoTime() - start) / 1_000_000L
            if (reached) {
                if (Logger.INSTANCE.isLoggable(1)) {
                    Logger.debug("MediaCodecGlBridge", "input renewal barrier reached after ${elapsedMs}ms")
                }
            } else {
                Logger.warn(
                    "MediaCodecGlBridge",
                    "input renewal barrier not reached within ${elapsedMs}ms; boundary waits for GL"
                )
            }
        }
    }

    /**
     * Builds the new queue before touching the old one. On success the old listener is detached
     * and the old Surface unregistered, then the new queue is bound and all frame state reset.
     * inputEpoch goes up, the old objects are freed, and the Surface is published again.
     */
    private fun swapInputQueue(clear: Boolean, dropOnFailure: Boolean): Surface? {
        val texture = surfaceTexture ?: return null
        if (EGL14.eglGetCurrentContext() != eglContext && !makePbufferCurrent()) return null
        val queue = try {
            createInputQueue()
        } catch (e: Throwable) {
            // With dropOnFailure and no clear requested, the window is dropped to the pbuffer and
            // null is returned.
            if (!clear && dropOnFailure) {
                Logger.warn("MediaCodecGlBridge", "renew input queue failed: ${e.message}")
                if (eglWindowSurface != EGL14.EGL_NO_SURFACE && makePbufferCurrent()) {
                    destroyWindowSurface()
                }
                readyNotified = false
                return null
            }
            Logger.warn(
                "MediaCodecGlBridge",
                "renew input queue for clear failed, keep current queue: ${e.message}"
            )
            // Otherwise the current queue stays. Its queued buffers are drained and the frame
            // state reset as if it were renewed, and the same Surface is returned.
            runCatching { drainTexture(texture) }
            pendingFrames.set(0)
            hasFrame = false
            frameGeometry = null
            useProcessedTexture = false
            inputEpoch += 1L
            readyNotified = false
            if (clear) {
                flushPending = false
                outputCleared = true
                runCatching { clearAndSwap() }
            }
            return getInputSurface()
        }
        val oldSurface = getInputSurface()
        val oldTexture = inputTexture
        outputHolder.clear()
        texture.setOnFrameAvailableListener(null)
        ChannelManager.unregister(oldSurface)
        bindInputQueue(queue)
        pendingFrames.set(0)
        hasFrame = false
        frameGeometry = null
        useProcessedTexture = false
        inputEpoch += 1L
        readyNotified = false
        runCatching { oldSurface.release() }
        runCatching { texture.release() }
        runCatching { GLES20.glDeleteTextures(1, intArrayOf(oldTexture), 0) }
        // A requested clear or an active deferred flush ends with a black window, so no frame from
        // the old queue stays visible.
        if (clear || flushPending) {
            flushPending = false
            outputCleared = true
            runCatching { clearAndSwap() }
        }
        outputHolder.set(getInputSurface())
        Logger.debug("MediaCodecGlBridge", "input queue renewed clear=$clear")
        return getInputSurface()
    }

    /**
     * Returns null on the GL thread, because waiting there would block its own task. After a
     * timeout the caller marks the result abandoned, and a late bitmap is recycled by the GL task
     * instead of leaking.
     */
    fun captureBitmapBlocking(timeoutMs: Long): Bitmap? {
        if (closed || initFailed || !::glHandler.isInitialized) return null
        if (Looper.myLooper() == glHandler.looper) return null
        val latch = CountDownLatch(1)
        val resultLock = Any()
        var result: Bitmap? = null
        var abandoned = false
        val posted = glHandler.post {
            try {
                val bitmap = if (closed) null else captureCurrentFrame()
                val discard = synchronized(resultLock) {
                    if (abandoned) {
                        true
                    } else {
                        result = bitmap
                        false
                    }
                }
                if (discard && bitmap != null) {
                    bitmap.recycle()
                }
            } finally {
                latch.countDown()
            }
        }
        if (!posted) return null
        try {
            latch.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return synchronized(resultLock) {
            abandoned = true
            val bitmap = result
            result = null
            bitmap
        }
    }

    /**
     * The callback runs on the GL thread. If the capture throws, the callback gets null before the
     * exception is rethrown. The return value tells whether the task was posted.
     */
    fun captureBitmapAsync(callback: (Bitmap?) -> Unit): Boolean {
        if (!closed && !initFailed && ::glHandler.isInitialized) {
            return glHandler.post {
                val bitmap = try {
                    if (!closed) captureCurrentFrame() else null
                } catch (e: Throwable) {
                    callback(null)
                    throw e
                }
                callback(bitmap)
            }
        }
        return false
    }

    /**
     * If closed, the callback waits for the full release and gets true. Otherwise the window is
     * destroyed only after the pbuffer was made current, and the callback gets true only if that
     * switch worked.
     */
    fun releaseSurface(callback: ((Boolean) -> Unit)?) {
        if (closed) {
            release { callback?.invoke(true) }
            return
        }
        if (!::glHandler.isInitialized) {
            callback?.invoke(false)
            return
        }
        val posted = glHandler.post {
            if (closed) {
                release { callback?.invoke(true) }
                return@post
            }
            val detached = makePbufferCurrent()
            if (detached) {
                destroyWindowSurface()
                readyNotified = false
            }
            callback?.invoke(detached)
        }
        if (!posted && callback != null) {
            callback(false)
        }
    }

    /**
     * On the GL thread it detaches inline. Elsewhere it waits up to timeoutMs for releaseSurface,
     * and a timeout returns false.
     */
    fun releaseSurfaceSync(timeoutMs: Long = 5000L): Boolean {
        if (released) {
            return true
        }

        if (::glHandler.isInitialized && Looper.myLooper() == glHandler.looper) {
            if (closed) {
                return released
            }
            val detached = makePbufferCurrent()
            if (detached) {
                destroyWindowSurface()
                readyNotified = false
            }
            return detached
        }

        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        releaseSurface { detached ->
            success.set(detached)
            latch.countDown()
        }

        return try {
            latch.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS) && success.get()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    // Runs the callback now if GL is already released, otherwise queues it for release.
    fun runOrQueue(callback: (() -> Unit)?) {
        // The decision is made under lock against runReleaseCallbacks, so a callback is either
        // queued before the snapshot or run here. Its exceptions are swallowed.
        if (callback == null) return
        val runNow = synchronized(lock) {
            if (released) {
                true
            } else {
                releaseCallbacks.add(callback)
                false
            }
        }
        if (runNow) {
            runCatching { callback() }
        }
    }

    fun releaseNow() {
        release(null)
    }

    fun release(completion: (() -> Unit)?) {
        // closed is set first, so tasks posted from now on, and already queued ones that check it,
        // stop drawing. Only the first call posts the GL cleanup. Later calls just register their
        // completion.
        closed = true
        runOrQueue(completion)
        if (releaseStarted.compareAndSet(false, true)) {
            outputHolder.clear()
            listener = null
            // Without a GL thread there are no GL resources to free, so the completions run at
            // once.
            if (!::glHandler.isInitialized) {
                runReleaseCallbacks()
                return
            }
            val posted = glHandler.post {
                try {
                    if (!released) {
                        releaseGl()
                    }
                } finally {
                    runReleaseCallbacks()
                    glThread.quitSafely()
                }
            }
            if (!posted && !released) {
                Logger.error(
                    "MediaCodecGlBridge",
                    "GL release task could not be posted; Surface remains quarantined"
                )
            }
        }
    }

    /**
     * Returns true at once if already released. From another thread it waits up to timeoutMs for
     * the completion.
     */
    fun awaitRelease(timeoutMs: Long = 5000L): Boolean {
        if (released) {
            closed = true
            return true
        }
        if (::glHandler.isInitialized && Looper.myLooper() == glHandler.looper) {
            releaseNow()
            return released
        }
        val latch = CountDownLatch(1)
        release { latch.countDown() }
        return try {
            latch.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    /**
     * released switches to true exactly once, under lock. Callbacks run outside the lock, and a
     * failing one is logged without stopping the others.
     */
    private fun runReleaseCallbacks() {
        val callbacks = synchronized(lock) {
            if (released) return
            released = true
            val pending = releaseCallbacks.toList()
            releaseCallbacks.clear()
            pending
        }
        for (callback in callbacks) {
            runCatching { callback() }.exceptionOrNull()?.let { e ->
                Logger.warn("MediaCodecGlBridge", "GL release completion callback failed: ${e.message}")
            }
        }
    }

    /**
     * Stops frame callbacks, then tries to make the pbuffer or the window current. Producers and
     * GL objects are freed only if a context is current. The SurfaceTexture and input Surface are
     * always released. Last come the EGL surfaces, the context, the display and the thread's EGL
     * state.
     */
    private fun releaseGl() {
        try {
            outputHolder.clear()
            hasWindowSurface = false
            choreographer?.removeFrameCallback(frameCallback)
            choreographer = null
            val contextCurrent = makePbufferCurrent() ||
                (eglWindowSurface != EGL14.EGL_NO_SURFACE &&
                    EGL14.eglMakeCurrent(eglDisplay, eglWindowSurface, eglWindowSurface, eglContext))
            if (contextCurrent && glInitialized) {
                detachProducers()
            } else if (glInitialized) {
                Logger.error(
                    "MediaCodecGlBridge",
                    "GL context could not be made current during release; context-owned resources retained until destroy"
                )
            }
            glInitialized = false
            surfaceTexture?.setOnFrameAvailableListener(null)
            if (::inputSurface.isInitialized) {
                ChannelManager.unregister(getInputSurface())
                getInputSurface().release()
            }
            surfaceTexture?.release()
            surfaceTexture = null
            if (contextCurrent) {
                if (externalProgram != 0) {
                    GLES20.glDeleteProgram(externalProgram)
                }
                if (program2d != 0) {
                    GLES20.glDeleteProgram(program2d)
                }
                if (inputTexture != 0) {
                    GLES20.glDeleteTextures(1, intArrayOf(inputTexture), 0)
                }
                resetProcessedTexture()
                if (framebufferId != 0) {
                    GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
                }
            }
            externalProgram = 0
            program2d = 0
            inputTexture = 0
            processedTexture = 0
            framebufferId = 0
            if (eglWindowSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglWindowSurface)
                eglWindowSurface = EGL14.EGL_NO_SURFACE
            }
            // The context is unbound before the pbuffer and the context are destroyed.
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            if (eglPbufferSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglPbufferSurface)
                eglPbufferSurface = EGL14.EGL_NO_SURFACE
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext)
                eglContext = EGL14.EGL_NO_CONTEXT
            }
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglTerminate(eglDisplay)
                eglDisplay = EGL14.EGL_NO_DISPLAY
            }
            EGL14.eglReleaseThread()
            frameObserver = null
            Logger.debug("MediaCodecGlBridge", "GL bridge released")
        } catch (e: Exception) {
            Logger.warn("MediaCodecGlBridge", "releaseGl error: ${e.message}")
        }
    }

    companion object {
        @Volatile
        private var frameDelayMs = 0L

        @Volatile
        private var failNewInputQueue = false

        @Volatile
        private var failInit = false

        /**
         * A full-screen quad in clip space, ordered bottom-left, bottom-right, top-left, top-right
         * for a triangle strip. TEX_COORDS follows the same order.
         */
        private val VERTEX_COORDS = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val TEX_COORDS = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        private val IDENTITY_MATRIX = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        /**
         * Starts with a window and asynchronous input, without an init-failure callback.
         */
        fun create(
            surface: Surface,
            listener: SurfaceListener,
            observer: PlaybackFrameObserver?,
            processor: PlaybackVideoProcessor?,
            onReady: (() -> Unit)?,
        ): GlBridge = open(surface, listener, observer, processor, onReady, false, null)

        fun create(
            surface: Surface,
            listener: SurfaceListener,
            observer: PlaybackFrameObserver?,
            processor: PlaybackVideoProcessor?,
            onReady: (() -> Unit)?,
            synchronousInput: Boolean,
            onInitFailed: ((GlBridge) -> Unit)?,
        ): GlBridge = open(surface, listener, observer, processor, onReady, synchronousInput, onInitFailed)

        /**
         * Starts on the pbuffer only. A window can be added later with attachSurface.
         */
        fun createHeadless(
            listener: SurfaceListener,
            observer: PlaybackFrameObserver?,
            processor: PlaybackVideoProcessor?,
            onReady: (() -> Unit)?,
            synchronousInput: Boolean,
            onInitFailed: ((GlBridge) -> Unit)?,
        ): GlBridge = open(null, listener, observer, processor, onReady, synchronousInput, onInitFailed)

        fun isInitFailureForced(): Boolean = failInit

        @Suppress("UNUSED_PARAMETER")
        private fun open(
            surface: Surface?,
            listener: SurfaceListener,
            observer: PlaybackFrameObserver?,
            processor: PlaybackVideoProcessor?,
            onReady: (() -> Unit)?,
            synchronousInput: Boolean,
            onInitFailed: ((GlBridge) -> Unit)?,
        ): GlBridge {
            // All fields are set before initGl is posted, so the GL thread sees them when init
            // runs.
            val bridge = GlBridge()
            bridge.glThread.start()
            bridge.glHandler = Handler(bridge.glThread.looper)
            bridge.listener = listener
            bridge.frameObserver = observer
            bridge.glReadyCallback = onReady
            bridge.synchronousInput = synchronousInput
            bridge.startedWithoutSurface = surface == null
            bridge.forceInitFailure = isInitFailureForced() && onInitFailed != null
            bridge.glHandler.post {
                // On success the input Surface is published and handed to the listener on the main
                // thread, unless release already closed the bridge.
                if (bridge.initGl(surface)) {
                    bridge.mainHandler.post {
                        if (!bridge.isClosed()) {
                            bridge.outputHolder.set(bridge.getInputSurface())
                            bridge.listener?.onSurfaceUpdated(bridge.getInputSurface())
                        }
                    }
                    return@post
                }
                Logger.error("MediaCodecGlBridge", "GL bridge init failed, auto-releasing")
                // On failure the bridge marks itself failed and claims releaseStarted so release()
                // will not post again. It frees whatever initGl created, runs the queued
                // completions and quits the thread, then reports the failure on the main thread.
                bridge.initFailed = true
                bridge.releaseStarted.compareAndSet(false, true)
                try {
                    bridge.releaseGl()
                } finally {
                    bridge.runReleaseCallbacks()
                    bridge.glThread.quitSafely()
                }
                if (onInitFailed != null) {
                    bridge.mainHandler.post { onInitFailed(bridge) }
                }
            }
            return bridge
        }
    }
}
