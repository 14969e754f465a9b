/*
 * Connects a TextureView to a video output: each SurfaceTexture the view provides gets a decoder
 * Surface, either from a shared ManagedTextureRender or from a GlBridge owned by this target,
 * which falls back to drawing straight into the texture when the bridge fails. The TextureView
 * listener callbacks drive building, retaining, reattaching and tearing down that output.
 * Registered Listener objects receive the resulting decoder Surface, detach notices and
 * render-ready events. Video geometry and scale mode are cached so that a rebuilt or fallback
 * output gets the same settings. Generation counters and main-thread timeouts discard delayed
 * callbacks that belong to an output already replaced.
 */
package com.dc.dcsdk.render

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View

import app.render.OutputMode
import app.render.Releasable
import app.render.WindowVisibilityListeners

import app.stream.Logger
import app.stream.LifecycleCallback
import app.stream.PlayerCallbacks

import com.dc.dcsdk.render.RenderTarget.Listener
import com.dc.dcsdk.render.ScaleSupport.ScaleMode
import com.dc.dcsdk.widget.AspectRatioTextureView

/**
 * Built only through create, which always passes a non-null managed renderer. The constructor
 * still handles the case without one by starting its own GlBridge.
 */
internal class TextureViewPlayerTarget private constructor(
    private val textureView: TextureView,
    private val outputMode: OutputMode,
    private val renderContext: PlayerCallbacks?,
    lifecycle: LifecycleCallback?,
    private val onRenderedCallback: (() -> Unit)?,
    private val managedRenderer: ManagedTextureRender?,
) : RenderTarget {

    /**
     * Dispatch always iterates a toList() copy, so a listener may add or remove listeners while it
     * is being notified.
     */
    private val listeners = mutableListOf<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs SURFACE_RESTART_TIMEOUT_MS after the view destroyed a retained texture, unless
     * onSurfaceTextureAvailable cancels it first. It tears the output down and tells listeners the
     * surface detached.
     */
    private val restartRunnable = Runnable {
        if (!released && attached) releaseSurface(notify = true)
    }
    /**
     * Cached so that a new bridge, or the direct fallback, starts with the current mode.
     */
    private var scalePolicy: ScaleMode = ScaleMode.FIT
    private var bridge: GlBridge? = null
    /**
     * Set only when the GL bridge failed and its output Surface became the decoder Surface.
     */
    private var directSurface: Surface? = null
    /**
     * Wraps the view's texture as the bridge's output. It is released once the bridge reports its
     * input Surface, or it becomes directSurface if the bridge fails.
     */
    private var overlaySurface: Surface? = null
    /**
     * Set when the bridge delivers its input Surface; captures and rendered callbacks from the
     * bridge are ignored until then.
     */
    private var bridgeReady = false
    private var released = false

    // True while the view's SurfaceTexture is retained after onSurfaceTextureDestroyed.
    private var attached = false
    /**
     * Incremented by every releaseBridge. Bridge callbacks compare their captured value, so a
     * bridge started at 3 and then released (now 4) has its late callbacks dropped.
     */
    private var bridgeGeneration = 0L
    /**
     * Once the managed path fails, activeManaged() returns null and the target's own bridge takes
     * over until a fresh texture arrives.
     */
    private var forcedDirect = false
    /**
     * Identifies the latest managed attach, so older timeout and failure callbacks do nothing.
     */
    private var attachGeneration = 0L
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var visibleOffsetX = 0
    private var visibleOffsetY = 0
    private var rotationDegrees = 0
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Set by suspendRendering; the next unforced notifyRenderReady then fires once.
     */
    private var readyDispatchPending = false
    private var onReadyAvailabilityChanged: ((Boolean) -> Unit)? = null
    private var viewLifecycle: Releasable? = null

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // When a texture is retained from an earlier destroy, it is put back on the view, so the
        // decoder keeps the same buffer queue. If setSurfaceTexture throws, the retained output is
        // torn down and rebuilt on the new texture.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            if (released) return
            // The view has a texture again, so the pending teardown is cancelled.
            mainHandler.removeCallbacks(restartRunnable)

            val existing = surfaceTexture
            if (existing != null) {
                var reattached = true
                if (existing != texture) {
                    try {
                        existing.setDefaultBufferSize(width, height)
                        textureView.setSurfaceTexture(existing)
                    } catch (e: RuntimeException) {
                        Logger.warn(TAG, "Retained TextureView reattach failed; rebuilding output: ${e.javaClass.simpleName}")
                        releaseSurface(notify = true)
                        reattached = false
                    }
                }
                if (reattached) {
                    attached = false
                    surfaceWidth = width
                    surfaceHeight = height
                    // With a target-owned bridge there is nothing to reattach, because it kept
                    // drawing into the retained texture.
                    activeManaged()?.attachSurface(this@TextureViewPlayerTarget, Surface(existing))
                    return
                }
            }
            // No retained texture, or reattaching it failed: build the output on the new texture.
            attached = false
            surfaceTexture = texture
            surfaceWidth = width
            surfaceHeight = height
            // A fresh texture gives the managed renderer another chance after an earlier fallback.
            forcedDirect = false

            if (managedRenderer != null) {
                // Claims ownership again before attaching, since releaseSurface may have released
                // it.
                attachManagedOutput(managedRenderer)
                attachManagedSurface(managedRenderer, texture)
            } else {
                startGlBridge(texture)
            }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // Zero or negative sizes and unchanged sizes cause no redraw.
            if (released || width <= 0 || height <= 0) return
            if (surfaceWidth != width || surfaceHeight != height) {
                surfaceWidth = width
                surfaceHeight = height
                // The run block redraws through the bridge only when no managed renderer is active
                // or renderIfReady yields null.
                activeManaged()?.renderIfReady(this@TextureViewPlayerTarget) ?: run {
                    if (bridge != null && bridgeReady) bridge?.scheduleRenderIfReady()
                }
            }
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // Returning true for a foreign texture, or after release, lets the view release the
            // texture itself.
            if (released || surfaceTexture != texture) return true
            // Returning false keeps the texture alive. The attached flag tells releaseSurface that
            // this target must release it.
            attached = true
            mainHandler.removeCallbacks(restartRunnable)
            // A managed owner is detached at once; otherwise teardown waits for the restart
            // timeout.
            activeManaged()?.detachOwner(this@TextureViewPlayerTarget) ?: mainHandler.postDelayed(
                restartRunnable,
                SURFACE_RESTART_TIMEOUT_MS,
            )
            return false
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            // Frames from the managed or direct path report readiness here, and only when
            // suspendRendering left a dispatch pending. Ready bridges report through their own
            // callback.
            if (!bridgeReady) notifyRenderReady()
        }
    }

    init {
        // Constructing over a view that already has a listener throws IllegalArgumentException,
        // because this target installs its own.
        require(textureView.surfaceTextureListener == null) {
            "TextureView already has a SurfaceTextureListener; use setRenderSurfaceTexture/setRenderSurface instead"
        }
        if (managedRenderer != null) {
            attachManagedOutput(managedRenderer)
        }
        (textureView as? AspectRatioTextureView)?.setFillsContainer(true)
    }

    /**
     * Runs after the first init block, so the managed output is claimed before any surface is
     * attached.
     */
    init {
        textureView.surfaceTextureListener = surfaceTextureListener
        viewLifecycle = WindowVisibilityListeners.observeWindowVisibility(textureView) { visible ->
            if (!released) onReadyAvailabilityChanged?.invoke(visible)
        }

        // An already available view sends no onSurfaceTextureAvailable, so the output is built
        // here from the view's current size.
        if (textureView.isAvailable) {
            surfaceWidth = textureView.width
            surfaceHeight = textureView.height
            val texture = textureView.surfaceTexture!!
            surfaceTexture = texture
            if (managedRenderer != null) {
                attachManagedSurface(managedRenderer, texture)
            } else {
                startGlBridge(texture)
            }
        }
    }

    private fun activeManaged(): ManagedTextureRender? = managedRenderer?.takeUnless { forcedDirect }

    private fun attachManagedOutput(managed: ManagedTextureRender) {
        // The render context is passed only in PROCESSING mode; otherwise null.
        val context = renderContext.takeIf { outputMode == OutputMode.PROCESSING }
        managed.claimOwner(
            this,
            context,
            null,
            { surface ->
                if (!released) {
                    // While the texture is retained, the owner is detached again, but listeners
                    // below still receive the offered surface.
                    if (attached) {
                        activeManaged()?.detachOwner(this)
                    }
                }
                if (!released) {
                    listeners.toList().forEach { listener -> listener.onSurfaceAvailable(this, surface) }
                }
            },
            {
                if (!released) {
                    onRenderedCallback?.invoke()
                    notifyRenderReady(force = true)
                }
            },
            {
                val texture = surfaceTexture
                // Uses the current attachGeneration, so a failure report always targets the latest
                // attach.
                fallbackManagedOutput(managed, texture, attachGeneration)
            },
        )
    }

    /**
     * Attaches, then gives the managed renderer SURFACE_ATTACH_TIMEOUT_MS. The check then proceeds
     * only if that attach is still current and discardFailedBridge agrees.
     */
    private fun attachManagedSurface(managed: ManagedTextureRender, texture: SurfaceTexture) {
        managed.attachSurface(this, Surface(texture))
        attachGeneration += 1L
        val generation = attachGeneration
        mainHandler.postDelayed({
            fallbackManagedOutput(managed, texture, generation)
        }, SURFACE_ATTACH_TIMEOUT_MS)
    }

    private fun startGlBridge(texture: SurfaceTexture) {
        // releaseBridge increments bridgeGeneration, so the value captured next belongs to this
        // bridge alone.
        releaseBridge()
        val generation = bridgeGeneration
        val surface = Surface(texture)
        overlaySurface = surface
        (textureView as? AspectRatioTextureView)?.setFillsContainer(true)

        val inputListener = GlBridge.SurfaceListener { inputSurface ->
            if (released || generation != bridgeGeneration) return@SurfaceListener
            bridgeReady = true
            overlaySurface?.release()
            overlaySurface = null
            listeners.toList().forEach { listener -> listener.onSurfaceAvailable(this, inputSurface) }
        }
        val context = renderContext.takeIf { outputMode == OutputMode.PROCESSING }
        // Rendered events are forwarded only from the current bridge after its input Surface
        // arrived.
        val newBridge = GlBridge.create(surface, inputListener, context, null) {
            if (!released && generation == bridgeGeneration && bridgeReady) {
                onRenderedCallback?.invoke()
                notifyRenderReady(force = true)
            }
        }
        // Cached geometry is replayed when a video size is already known, such as after a rebuild.
        if (videoWidth > 0 && videoHeight > 0) {
            newBridge.setFrameGeometry(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees)
        }
        newBridge.setScaleMode(scalePolicy)
        bridge = newBridge
        // If the bridge has closed by the timeout, its output Surface on the view's texture
        // becomes the decoder Surface. The AspectRatioTextureView then applies aspect and rotation
        // itself, because no GL pass does it.
        mainHandler.postDelayed({
            if (!released && generation == bridgeGeneration && bridge?.isClosed() == true) {
                Logger.warn(TAG, "GL bridge failed; falling back to direct TextureView output without per-frame aspect")
                bridge?.releaseNow()
                bridge = null
                bridgeReady = false
                directSurface = overlaySurface
                overlaySurface = null
                (textureView as? AspectRatioTextureView)?.let { direct ->
                    direct.setScalePolicy(ScaleSupport.ScalePolicy.ModePolicy(scalePolicy))
                    if (videoWidth > 0 && videoHeight > 0) {
                        direct.setFrameAndRotation(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees)
                    }
                    direct.setFillsContainer(false)
                }
                directSurface?.let { fallback ->
                    listeners.toList().forEach { listener -> listener.onSurfaceAvailable(this, fallback) }
                }
            }
        }, GL_BRIDGE_READY_TIMEOUT_MS)
    }

    private fun fallbackManagedOutput(managed: ManagedTextureRender, failedTexture: SurfaceTexture?, generation: Long) {
        // Gives up when released, already direct, superseded by a newer attach, texture gone or
        // replaced, or when the managed renderer refuses to discard its bridge.
        if (released || forcedDirect || generation != attachGeneration || failedTexture == null || surfaceTexture != failedTexture || !managed.discardFailedBridge(this)) return
        Logger.warn(TAG, "Managed GL bridge failed; falling back to target-owned output")
        forcedDirect = true
        startGlBridge(failedTexture)
        // The managed path used detachOwner instead of the timer, so a retained texture needs the
        // restart timeout armed now.
        if (attached) {
            mainHandler.removeCallbacks(restartRunnable)
            mainHandler.postDelayed(restartRunnable, SURFACE_RESTART_TIMEOUT_MS)
        }
    }

    /**
     * The texture is released here only when it was retained; otherwise the view still owns it.
     * Its release waits until the output is closed: true from releaseOwner or releaseBridge means
     * closed now, false means the callback runs later.
     */
    private fun releaseSurface(notify: Boolean) {
        val releasedTexture = surfaceTexture
        val shouldRelease = attached && releasedTexture != null
        surfaceTexture = null
        attached = false
        if (notify) {
            listeners.toList().forEach { listener -> listener.onSurfaceDetached(this) }
        }
        surfaceWidth = 0
        surfaceHeight = 0
        val afterOutputRelease = {
            if (shouldRelease) releasedTexture?.release()
        }
        val ownsTexture = activeManaged()?.releaseOwner(this, afterOutputRelease) ?: releaseBridge(afterOutputRelease)
        if (ownsTexture) afterOutputRelease()
    }

    /**
     * Returns true when the bridge closed in time or none existed. On a timeout, the Surface
     * wrappers and onClosed run from the bridge's release callback, and it returns false.
     */
    private fun releaseBridge(onClosed: (() -> Unit)? = null): Boolean {
        bridgeGeneration += 1L
        val currentBridge = bridge
        val currentDirect = directSurface
        val currentOverlay = overlaySurface
        bridge = null
        bridgeReady = false
        directSurface = null
        overlaySurface = null
        if (currentBridge != null && !currentBridge.awaitRelease()) {
            Logger.warn(TAG, "GL bridge release timed out; deferring Surface wrapper release")
            currentBridge.release {
                currentDirect?.release()
                currentOverlay?.release()
                onClosed?.invoke()
            }
            return false
        }
        currentDirect?.release()
        currentOverlay?.release()
        return true
    }

    private fun notifyRenderReady(force: Boolean = false) {
        // Unforced calls act only while a dispatch is pending; forced calls from rendered
        // callbacks always notify.
        if (released || (!force && !readyDispatchPending)) return
        readyDispatchPending = false
        listeners.toList().forEach { listener -> listener.onRenderReady(this) }
    }

    /**
     * The direct fallback has no capture path and returns null, as does a bridge that is not
     * ready.
     */
    fun captureFrame(timeoutMs: Long): Bitmap? {
        if (released) return null
        activeManaged()?.let { return it.captureBitmap(this, timeoutMs) }
        return bridge?.takeIf { bridgeReady }?.captureBitmapBlocking(timeoutMs)
    }

    /**
     * Returns false when released or when no bridge is ready; otherwise the result of the active
     * path.
     */
    fun processFrame(consumer: (Bitmap?) -> Unit): Boolean {
        if (released) return false
        activeManaged()?.let { return it.captureAsync(this, consumer) }
        return bridge?.takeIf { bridgeReady }?.captureBitmapAsync(consumer) == true
    }

    fun setReadyCallback(callback: ((Boolean) -> Unit)?) {
        onReadyAvailabilityChanged = callback
    }

    fun setScalePolicy(scaleMode: ScaleMode) {
        // Calls off the main thread re-post themselves and re-check released when they run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { if (!released) setScalePolicy(scaleMode) }
            return
        }
        if (released) return
        scalePolicy = scaleMode
        activeManaged()?.setScaleMode(scaleMode)
        bridge?.setScaleMode(scaleMode)
        (textureView as? AspectRatioTextureView)?.setScalePolicy(ScaleSupport.ScalePolicy.ModePolicy(scaleMode))
    }

    fun currentManagedRenderer(): ManagedTextureRender? = activeManaged()

    /**
     * True only after a GL bridge failure switched to direct output.
     */
    fun usesDirectSurface(): Boolean = activeManaged() == null && bridge == null && directSurface != null

    override fun isManaged(): Boolean = activeManaged() != null

    override fun supportsRendering(): Boolean = true

    override fun addListener(listener: Listener) {
        if (released) return
        listeners += listener
        // A listener added after the surface exists receives it at once.
        getSurface()?.let { listener.onSurfaceAvailable(this, it) }
    }

    override fun removeListener(listener: Listener) {
        listeners -= listener
    }

    override fun suspendRendering() {
        if (released) return
        // Marks a pending dispatch so the first frame after the clear yields onRenderReady.
        readyDispatchPending = true
        activeManaged()?.clearRender(this)
        bridge?.scheduleClearRender()
    }

    /**
     * Paints black through a temporary Surface on the view's current texture. Any Throwable from
     * locking or drawing yields false, and the wrapper is always released.
     */
    override fun clearSurface(): Boolean {
        val texture = textureView.surfaceTexture ?: return false
        val canvasSurface = Surface(texture)
        try {
            val canvas = canvasSurface.lockCanvas(null)
            try {
                canvas.drawColor(Color.BLACK)
            } finally {
                canvasSurface.unlockCanvasAndPost(canvas)
            }
            return true
        } catch (_: Throwable) {
            return false
        } finally {
            canvasSurface.release()
        }
    }

    /**
     * Priority is the managed decoder surface, then the bridge's input surface, then the direct
     * fallback.
     */
    override fun getSurface(): Surface? = activeManaged()?.decoderSurfaceFor(this) ?: bridge?.getOutputSurface() ?: directSurface

    override fun getView(): View = textureView

    override fun getTarget(): Any = textureView

    override fun setVideoLayout(videoWidth: Int, videoHeight: Int, visibleOffsetX: Int, visibleOffsetY: Int, rotationDegrees: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { if (!released) setVideoLayout(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees) }
            return
        }
        if (released) return
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        this.visibleOffsetX = visibleOffsetX
        this.visibleOffsetY = visibleOffsetY
        this.rotationDegrees = rotationDegrees
        // The managed renderer receives the same five values through setMaxGeometry.
        activeManaged()?.setMaxGeometry(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees)
        bridge?.setFrameGeometry(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees)
        // Only the direct output needs the view to scale and rotate frames itself.
        if (usesDirectSurface()) {
            (textureView as? AspectRatioTextureView)?.setFrameAndRotation(videoWidth, videoHeight, visibleOffsetX, visibleOffsetY, rotationDegrees)
        }
    }

    override fun isReady(): Boolean = getSurface() != null

    /**
     * Idempotent. The view listener is removed only if it is still this target's listener.
     * Teardown skips detach notices, and listeners are cleared afterwards.
     */
    override fun release() {
        if (released) return
        released = true
        readyDispatchPending = false
        if (textureView.surfaceTextureListener === surfaceTextureListener) {
            textureView.surfaceTextureListener = null
        }
        viewLifecycle?.release()
        viewLifecycle = null
        onReadyAvailabilityChanged = null
        mainHandler.removeCallbacks(restartRunnable)
        releaseSurface(notify = false)
        listeners.clear()
    }

    internal companion object {
        private const val TAG = "TextureViewPlayerTarget"
        /**
         * Time a new GlBridge has before a closed bridge triggers direct output.
         */
        private const val GL_BRIDGE_READY_TIMEOUT_MS = 500L
        /**
         * Time a managed attach has before fallbackManagedOutput checks it.
         */
        private const val SURFACE_ATTACH_TIMEOUT_MS = 500L
        /**
         * Time a retained texture waits for the view to offer a texture again before the output is
         * torn down.
         */
        private const val SURFACE_RESTART_TIMEOUT_MS = 1000L

        fun create(
            view: TextureView,
            outputMode: OutputMode,
            renderContext: PlayerCallbacks?,
            lifecycle: LifecycleCallback?,
            onRendered: (() -> Unit)?,
            managed: ManagedTextureRender,
        ): TextureViewPlayerTarget = TextureViewPlayerTarget(
            view,
            outputMode,
            renderContext,
            lifecycle,
            onRendered,
            managed,
        )
    }
}
