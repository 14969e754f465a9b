package com.dc.dcsdk.render

import android.view.Surface
import android.view.View

/** A view that a player draws into: it hands the player a Surface and reports when it changes. */
internal interface RenderTarget {
    interface Listener {
        fun onSurfaceAvailable(target: RenderTarget, surface: Surface)

        fun onSurfaceDetached(target: RenderTarget)

        fun onRenderReady(target: RenderTarget)
    }

    fun isManaged(): Boolean

    fun supportsRendering(): Boolean

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun suspendRendering()

    fun clearSurface(): Boolean

    fun getSurface(): Surface?

    fun getView(): View

    fun getTarget(): Any

    fun setVideoLayout(videoWidth: Int, videoHeight: Int, visibleOffsetX: Int, visibleOffsetY: Int, rotationDegrees: Int)

    fun isReady(): Boolean

    fun release()
}
