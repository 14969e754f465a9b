/*
 * Copies the current read framebuffer into a new texture and keeps it as a reference-counted
 * snapshot, which can later be drawn to a window surface or read back into a Bitmap. create runs
 * on the caller's GL thread: it copies the pixels with glCopyTexImage2D, records a fence and
 * restores the caller's texture binding. All later GL work is posted to the given handler's
 * thread. Each draw or capture retains the snapshot before posting and closes it when the posted
 * block ends or when posting fails. The close that brings the count to zero posts deletion of the
 * fence, texture and EGL context, then runs the release callback.
 */
package com.dc.dcsdk.render

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Handler
import android.view.Surface
import app.render.PresentState
import app.render.ReadbackScratch
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer

/**
 * A private GPU-side snapshot of a kept video frame.
 *
 * The frame is copied into a texture and synchronized with [FenceSync].
 * [drawToSurface] renders the retained texture to a surface on the snapshot's
 * worker, and [captureBitmap] reads the retained texture back on that same worker.
 *
 * The object is explicitly retained once by its creator and once by every queued
 * draw/capture callback. Work that cannot be queued completes inline and releases
 * its retain, so late callbacks cannot touch a released EGL context or texture.
 */
class FrameSnapshot private constructor(
    private val width: Int,
    private val height: Int,
    val mode: PresentState,
    val handler: Handler,
    private val eglBase: EglBase,
    private val texture: Int,
    private val fence: FenceSync,
    private val release: () -> Unit,
) : AutoCloseable {
    /**
     * Starts at 1 for the creator's reference; each retain adds one and each close subtracts one,
     * and teardown is posted only when the count reaches 0.
     */
    private val refs = AtomicInteger(1)

    /**
     * The compare-and-set loop never lifts a count that has already hit zero; a retain after the
     * last close throws IllegalStateException instead of returning.
     */
    fun retain(): FrameSnapshot? {
        while (true) {
            val current = refs.get()
            if (current <= 0) {
                error("retained frame already released")
            }
            if (refs.compareAndSet(current, current + 1)) {
                return this
            }
        }
    }

    /**
     * A count that goes below zero throws. Only the call that brings it to exactly 0 posts
     * teardown, so the texture and context are freed on the worker thread that uses them.
     */
    override fun close() {
        val remaining = refs.decrementAndGet()
        if (remaining < 0) {
            error("retained frame released twice")
        }
        if (remaining != 0) return
        val posted =
            handler.post {
                // The fence and texture are deleted with the context current; the finally chain
                // still releases the EGL context and runs the creator's callback if deletion
                // throws.
                try {
                    withContext {
                        fence.close()
                        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
                    }
                } finally {
                    try {
                        eglBase.release()
                    } finally {
                        release()
                    }
                }
            }
        // If the handler no longer accepts work, the runnable never runs, nothing is freed and
        // close throws.
        if (!posted) error("frame worker exited before last owner")
    }

    /**
     * Takes ownership of [onComplete]. Completion is delivered on the worker, or
     * inline with `false` when the work cannot be queued.
     */
    fun drawToSurface(
        surface: Surface,
        viewportWidth: Int,
        viewportHeight: Int,
        scaleMode: ScaleSupport.ScaleMode,
        onComplete: (success: Boolean) -> Unit,
    ) {
        // This reference belongs to the posted block; the block drops it in its innermost finally,
        // or the code below drops it if posting fails.
        retain()
        val posted =
            handler.post {
                val success =
                    runCatching {
                        // Every failure in this block, such as a zero viewport side or a fence
                        // timeout, becomes success = false instead of an exception on the worker.
                        check(viewportWidth > 0 && viewportHeight > 0)
                        // Any surface left from an earlier draw or from withContext's pbuffer is
                        // dropped so the context can bind the caller's window surface.
                        eglBase.releaseSurface()
                        eglBase.createSurface(surface)
                        eglBase.makeCurrent()
                        // Sampling waits on the fence recorded right after the copy in create; a
                        // false result fails the draw.
                        check(fence.await()) { "GPU frame fence timed out" }
                        val drawer = GlRectDrawer()
                        try {
                            GLES20.glClearColor(0f, 0f, 0f, 1f)
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                            // Only CONTENT mode goes through ScalePolicy; other modes, or a null
                            // result, stretch the texture over the whole viewport with the
                            // identity matrix.
                            val viewport =
                                if (mode == PresentState.CONTENT) {
                                    ScalePolicy.viewportFor(width, height, viewportWidth, viewportHeight, scaleMode)
                                } else {
                                    null
                                }
                            if (viewport == null) {
                                drawer.drawRgb(texture, IDENTITY_MATRIX, width, height, 0, 0, viewportWidth, viewportHeight)
                            } else {
                                drawer.drawRgb(
                                    texture,
                                    viewport.texMatrix(),
                                    width,
                                    height,
                                    viewport.viewportX,
                                    viewport.viewportY,
                                    viewport.viewportWidth,
                                    viewport.viewportHeight,
                                )
                            }
                            eglBase.swapBuffers()
                            // The GL error check runs after swapBuffers, so an error from the draw
                            // calls also marks the frame as failed.
                            check(GLES20.glGetError() == GLES20.GL_NO_ERROR)
                        } finally {
                            drawer.release()
                        }
                        true
                    }.getOrDefault(false)
                // Runs whether or not drawing succeeded, so the worker's context does not keep the
                // caller's window surface after the callback.
                try {
                    eglBase.detachCurrent()
                    eglBase.releaseSurface()
                } finally {
                    try {
                        // onComplete runs before close, so the snapshot is still alive during the
                        // callback, and close still runs if the callback throws.
                        onComplete(success)
                    } finally {
                        close()
                    }
                }
            }
        // Posting failed: drop the block's reference and report failure on the caller's thread.
        if (!posted) {
            close()
            onComplete(false)
        }
    }

    /**
     * Takes ownership of [onComplete]. It is called on the worker, also on readback
     * failure, or inline with `null` when the work cannot be queued.
     */
    fun captureBitmap(
        scratch: ReadbackScratch,
        restoreReadTarget: () -> Unit,
        onComplete: (Bitmap?) -> Unit,
    ) {
        retain()
        val posted =
            handler.post {
                try {
                    // Readback failures become a null bitmap; onComplete is called in either case
                    // before the reference is dropped.
                    val bitmap =
                        runCatching {
                            withContext { readBitmap(scratch, restoreReadTarget) }
                        }.getOrNull()
                    onComplete(bitmap)
                } finally {
                    close()
                }
            }
        // Posting failed: drop the block's reference, then report null on the caller's thread.
        if (!posted) {
            close()
            onComplete(null)
        }
    }

    fun capture(
        restoreReadTarget: () -> Unit,
        onComplete: (Bitmap?) -> Unit,
    ) {
        // Each call gets a new ReadbackScratch; callers that want to reuse buffers call
        // captureBitmap directly.
        captureBitmap(ReadbackScratch(), restoreReadTarget, onComplete)
    }

    private fun <T> withContext(block: () -> T): T {
        // With no surface bound, a pbuffer is created so makeCurrent can succeed; the finally
        // detaches the context even if block throws.
        if (!eglBase.hasSurface()) eglBase.createDummyPbufferSurface()
        eglBase.makeCurrent()
        try {
            return block()
        } finally {
            eglBase.detachCurrent()
        }
    }

    private fun readBitmap(
        scratch: ReadbackScratch,
        restoreReadTarget: () -> Unit,
    ): Bitmap? {
        if (!fence.await()) {
            error("GPU frame fence timed out")
        }
        val fbo = IntArray(1)
        // A temporary FBO with the snapshot texture attached lets glReadPixels read the texture
        // instead of a surface.
        GLES20.glGenFramebuffers(1, fbo, 0)
        try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                texture,
                0,
            )
            check(
                GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) ==
                    GLES20.GL_FRAMEBUFFER_COMPLETE,
            )
            // rowBuffer is used as two rows of swap space at offsets 0 and stride, so it must hold
            // at least 2 * width * 4 bytes.
            return scratch.withReadbackBuffers(width, height) { pixels: ByteBuffer, rowBuffer: ByteArray ->
                restoreReadTarget()
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
                if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                    error("Check failed.")
                }
                // Flip rows vertically: GL reads bottom-up, Bitmap expects top-down.
                val stride = width * 4
                // For height 5 and width 3 (stride 12), row 0 at byte 0 swaps with row 4 at byte
                // 48, and row 1 swaps with row 3; the odd middle row 2 stays in place.
                for (row in 0 until height / 2) {
                    val top = row * stride
                    val bottom = (height - row - 1) * stride
                    pixels.position(top)
                    pixels.get(rowBuffer, 0, stride)
                    pixels.position(bottom)
                    pixels.get(rowBuffer, stride, stride)
                    pixels.position(top)
                    pixels.put(rowBuffer, stride, stride)
                    pixels.position(bottom)
                    pixels.put(rowBuffer, 0, stride)
                }
                // Rewinds so copyPixelsFromBuffer reads from the first byte after the swaps moved
                // the position.
                pixels.rewind()
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    try {
                        it.copyPixelsFromBuffer(pixels)
                    } catch (throwable: Throwable) {
                        // The bitmap is recycled before rethrowing, so a failed copy does not leak
                        // native pixel memory.
                        it.recycle()
                        throw throwable
                    }
                }
            }
        } finally {
            // Runs on success and on failure, leaving the default framebuffer bound and the
            // temporary FBO deleted.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glDeleteFramebuffers(1, fbo, 0)
        }
    }

    companion object {
        private val IDENTITY_MATRIX = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )

        // Supports both the worker's pbuffer surface and the caller's window surface.
        private val CONFIG_WINDOW_AND_PBUFFER = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE,
        )

        /**
         * Must be called on a thread whose current EGL context holds the frame to keep in its read
         * framebuffer.
         */
        fun create(
            width: Int,
            height: Int,
            mode: PresentState,
            handler: Handler,
            release: () -> Unit,
        ): FrameSnapshot {
            // The caller's EGL bindings are saved so the failure path can make them current again.
            val previousDisplay = EGL14.eglGetCurrentDisplay()
            val previousContext = EGL14.eglGetCurrentContext()
            val previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
            val previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
            // The new context shares objects with the caller's context, so the texture generated
            // below in the caller's context can be used on the worker.
            val eglBase = EglBase.createEgl14(previousContext, CONFIG_WINDOW_AND_PBUFFER)
            val previousTexture = IntArray(1)
            val texture = IntArray(1)
            // The caller's 2D texture binding is saved so it is restored on both success and
            // failure.
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, previousTexture, 0)
            val snapshot =
                try {
                    GLES20.glGenTextures(1, texture, 0)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR,
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR,
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE,
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE,
                    )
                    // Copies a width x height region from the lower-left corner of the current
                    // read framebuffer into level 0 of the new texture.
                    GLES20.glCopyTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES20.GL_RGBA,
                        0,
                        0,
                        width,
                        height,
                        0,
                    )
                    check(GLES20.glGetError() == GLES20.GL_NO_ERROR)
                    // The fence is created right after the copy on the caller's context; the
                    // worker waits on it before it reads the texture.
                    FrameSnapshot(width, height, mode, handler, eglBase, texture[0], FenceSync.create(), release)
                } catch (throwable: Throwable) {
                    try {
                        // On failure the new texture and context are freed and the saved EGL
                        // bindings made current again before rethrowing; the finally restores the
                        // texture binding.
                        GLES20.glDeleteTextures(1, texture, 0)
                        eglBase.release()
                        EGL14.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface, previousContext)
                        throw throwable
                    } finally {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture[0])
                    }
                }
            // The success path restores the caller's texture binding as well.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture[0])
            return snapshot
        }
    }
}
