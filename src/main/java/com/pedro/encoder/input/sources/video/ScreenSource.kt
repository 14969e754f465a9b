/*
 * Mirrors the device screen into a SurfaceTexture through a VirtualDisplay created from a
 * MediaProjection. ScreenSource holds the Android objects (handler thread, display, surface,
 * texture) and hands their lifecycle to a ScreenSourceSession through a Port, so open, create,
 * attach, detach, resize and release run when the session calls them. create only records a
 * capture size, and start passes that size and the texture to the session. Projection events reach
 * the caller's callback through projectionCallback, gated on the session's state, and the
 * ownership flag is passed straight to the session.
 */
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import com.pedro.encoder.input.sources.MediaProjectionHandler
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced

/**
 * Capture the Android screen as video source.
 *
 * use [owned] when receiver take the projection ownership,
 * [borrowed] keeps the caller projection ownership.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class ScreenSource private constructor(
  context: Context,
  private val projection: MediaProjection,
  private val callback: MediaProjection.Callback?,
  private val displayCallback: VirtualDisplay.Callback?,
  takeProjectionOwnership: Boolean,
  setSingleton: Boolean
) : VideoSource() {

  /**
   * Borrows the projection and registers it in [MediaProjectionHandler].
   */
  @JvmOverloads
  constructor(
    context: Context,
    projection: MediaProjection,
    callback: MediaProjection.Callback? = null,
    displayCallback: VirtualDisplay.Callback? = null
  ) : this(context, projection, callback, displayCallback, false, true)

  /**
   * Started in open and quit in release; its looper runs both the projection callback and the
   * virtual display callback.
   */
  private var thread: HandlerThread? = null
  private var display: VirtualDisplay? = null
  private var surface: Surface? = null
  private var texture: SurfaceTexture? = null
  /**
   * Makes sure projectionCallback is registered at most once and unregistered only if it was
   * registered.
   */
  private var registered: Boolean = false
  /**
   * Read once at construction and reused for the initial display and every resize.
   */
  private val dpi = context.resources.displayMetrics.densityDpi
  /**
   * Zero until create runs; start passes whatever is stored here to the session.
   */
  private var captureWidth = 0
  private var captureHeight = 0
  /**
   * Reads session only when invoked, which happens after open registers it, so the later-declared
   * session is already initialized.
   */
  private val projectionCallback: MediaProjection.Callback = object : MediaProjection.Callback() {
    override fun onStop() {
      // If revoked throws, the error is logged and treated as released, so the caller still gets
      // onStop.
      val released = try {
        session.revoked()
      } catch (error: Throwable) {
        Log.e("ScreenSource", "Failed to release revoked screen source", error)
        true
      }
      if (released) {
        callback?.onStop()
      }
    }

    override fun onCapturedContentResize(width: Int, height: Int) {
      // Events are forwarded only on API 34 and above and only while the session is open, so
      // nothing reaches the caller after release or revocation.
      if (Build.VERSION.SDK_INT >= 34 && !session.isClosed()) {
        callback?.onCapturedContentResize(width, height)
      }
    }

    override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
      if (Build.VERSION.SDK_INT >= 34 && !session.isClosed()) {
        callback?.onCapturedContentVisibilityChanged(isVisible)
      }
    }
  }
  private val session = ScreenSourceSession(
    object : ScreenSourceSession.Port<SurfaceTexture> {
      override fun create(attachment: SurfaceTexture, width: Int, height: Int) {
        replaceSurface(attachment, width, height)
        // Auto-mirror copies the default screen into the surface, and display callbacks run on the
        // handler thread, so open must have run first or checkNotNull throws.
        display = projection.createVirtualDisplay(
          "ScreenSource",
          width,
          height,
          dpi,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
          surface,
          displayCallback,
          Handler(checkNotNull(thread).looper)
        )
        check(display != null) { "Failed to create virtual display" }
      }

      // Reuses the existing display, so it throws if create never ran, and points the display at
      // the new surface at the new size.
      override fun attach(attachment: SurfaceTexture, width: Int, height: Int) {
        replaceSurface(attachment, width, height)
        checkNotNull(display).resize(width, height, dpi)
        checkNotNull(display).setSurface(surface)
      }

      override fun detach() {
        // The display is unhooked before the surface is released; the display itself stays alive
        // for a later attach.
        display?.setSurface(null)
        surface?.release()
        surface = null
        texture = null
        setSurfaceTexture(null)
      }

      override fun resize(width: Int, height: Int) {
        // Buffer size and display size change together so frames match the texture.
        texture?.setDefaultBufferSize(width, height)
        display?.resize(width, height, dpi)
      }

      override fun open() {
        if (thread == null) thread = HandlerThread("RootEncoderScreen").also { it.start() }
        if (!registered) {
          projection.registerCallback(projectionCallback, Handler(checkNotNull(thread).looper))
          registered = true
        }
      }

      override fun stopProjection() {
        projection.stop()
      }

      override fun release() {
        // Runs every cleanup step, rethrowing the first failure with later ones suppressed
        var failure: Throwable? = null
        fun attempt(action: () -> Unit) {
          try {
            action()
          } catch (error: Throwable) {
            val first = failure
            if (first == null) failure = error else first.addSuppressed(error)
          }
        }
        // Display, surface, callback and thread are torn down in that order, and each step still
        // runs if an earlier one throws.
        attempt { display?.setSurface(null) }
        attempt {
          display?.release()
          display = null
        }
        attempt {
          surface?.release()
          surface = null
        }
        texture = null
        setSurfaceTexture(null)
        attempt {
          if (registered) {
            projection.unregisterCallback(projectionCallback)
            registered = false
          }
        }
        attempt {
          thread?.quitSafely()
          thread = null
        }
        // Throws the first failure, with later ones attached as suppressed, only after all state
        // has been cleared.
        failure?.let { throw it }
      }
    },
    takeProjectionOwnership
  )

  init {
    // Only the public constructor sets the singleton; borrowed and owned pass false.
    if (setSingleton) MediaProjectionHandler.setMediaProjection(projection)
  }

  private fun replaceSurface(texture: SurfaceTexture, width: Int, height: Int) {
    texture.setDefaultBufferSize(width, height)
    // The new Surface is built before the old one is released, then the texture is handed to the
    // base class.
    val newSurface = Surface(texture)
    surface?.release()
    surface = newSurface
    this.texture = texture
    setSurfaceTexture(texture)
  }

  @Synchronized
  override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
    check(!session.isClosed()) { "Screen source has been released or its projection revoked" }
    // For example, 1280x720 at rotation 90 is stored as 720x1280, while 1279x720 is rejected as
    // odd.
    require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0) {
      "width and height must be positive and divisible by 2"
    }
    val swap = rotation == 90 || rotation == 270
    captureWidth = if (swap) height else width
    captureHeight = if (swap) width else height
    return true
  }

  @Synchronized
  override fun start(surfaceTexture: SurfaceTexture) {
    session.start(surfaceTexture, captureWidth, captureHeight)
  }

  override fun getOrientationConfig(): OrientationConfig = OrientationConfig(
    cameraOrientation = 0,
    mirrorHorizontal = false,
    OrientationForced.NONE
  )

  override fun isRunning(): Boolean = session.isRunning()

  @Synchronized
  fun resize(captureWidth: Int, captureHeight: Int) {
    // The session resizes first, so if it throws the stored size stays unchanged; otherwise a
    // later start uses the new size.
    session.resize(captureWidth, captureHeight)
    this.captureWidth = captureWidth
    this.captureHeight = captureHeight
  }

  @Synchronized
  override fun stop() = session.stop()

  @Synchronized
  override fun release() = session.release()

  /**
   * Neither factory sets the singleton; they differ only in whether the session takes projection
   * ownership.
   */
  companion object {
    /**
     * Keeps projection ownership with the caller.
     */
    @JvmStatic
    @JvmOverloads
    fun borrowed(
      context: Context,
      projection: MediaProjection,
      callback: MediaProjection.Callback? = null,
      displayCallback: VirtualDisplay.Callback? = null
    ) = ScreenSource(context, projection, callback, displayCallback, false, false)

    /**
     * Assume ownership of the projection itself.
     */
    @JvmStatic
    @JvmOverloads
    fun owned(
      context: Context,
      projection: MediaProjection,
      callback: MediaProjection.Callback? = null,
      displayCallback: VirtualDisplay.Callback? = null
    ) = ScreenSource(context, projection, callback, displayCallback, true, false)
  }
}
