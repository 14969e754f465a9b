/*
 * Wraps an EGL fence sync inserted on the current display, so a caller can wait up to 250 ms for
 * earlier GPU commands to finish and then destroy the fence with close; create returns null
 * instead of throwing when no fence can be made.
 */
package com.dc.dcsdk.render

import android.opengl.EGL14
import android.opengl.EGL15
import android.opengl.EGLDisplay
import android.opengl.EGLSync

import java.util.Objects

internal class EglFenceSync private constructor(
    private val display: EGLDisplay,
    private val sync: EGLSync,
) : FenceSync {

    private var signaled = false

    override fun await(): Boolean {
        if (!signaled) {
            // A satisfied wait is cached, so later calls skip EGL entirely; a timeout leaves it
            // false and the next call waits again.
            signaled = EGL15.eglClientWaitSync(
                display,
                sync,
                0,
                TIMEOUT_NS,
            ) == EGL15.EGL_CONDITION_SATISFIED
        }
        return signaled
    }

    override fun close() {
        EGL15.eglDestroySync(display, sync)
    }

    companion object {
        fun create(): FenceSync? = runCatching {
            val display = EGL14.eglGetCurrentDisplay()
            val sync = EGL15.eglCreateSync(display, EGL15.EGL_SYNC_FENCE, longArrayOf(EGL14.EGL_NONE.toLong()), 0)
            if (sync == null || sync == EGL15.EGL_NO_SYNC) {
                EGL14.eglGetError()
                null
            } else {
                EglFenceSync(Objects.requireNonNull(display), sync)
            }
        }.getOrNull()

        private const val TIMEOUT_NS = 250_000_000L
    }
}
