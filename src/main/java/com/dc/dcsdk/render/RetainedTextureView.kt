package com.dc.dcsdk.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.dc.dcsdk.render.ScaleSupport.ScaleMode

/**
 * A TextureView that shows one retained [FrameSnapshot]. The view holds a retain on the frame
 * until releaseFrame or the next frame, draws it once its surface is available, and then hands
 * the frame to the caller's callback.
 */
internal class RetainedTextureView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private var frame: FrameSnapshot? = null
    private var onDrawn: ((FrameSnapshot) -> Unit)? = null
    private var scaleMode = ScaleMode.FIT

    init {
        surfaceTextureListener = this
    }

    fun setScaleMode(mode: ScaleMode) {
        scaleMode = mode
    }

    fun showFrame(frame: FrameSnapshot, onDrawn: (FrameSnapshot) -> Unit) {
        releaseFrame()
        this.frame = frame.retain()
        this.onDrawn = onDrawn
        surfaceTexture?.let { draw(it, width, height) }
    }

    fun releaseFrame() {
        frame?.close()
        frame = null
        onDrawn = null
    }

    private fun draw(texture: SurfaceTexture, width: Int, height: Int) {
        val current = frame ?: return
        val callback = onDrawn ?: return
        // The callback is taken, so a frame is drawn and reported once.
        onDrawn = null
        val surface = Surface(texture)
        current.drawToSurface(surface, width, height, scaleMode) { success ->
            surface.release()
            if (success) callback(current)
        }
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = draw(texture, width, height)

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
