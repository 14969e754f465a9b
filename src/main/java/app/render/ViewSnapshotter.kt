/*
 * Captures a TextureView or SurfaceView into a downscaled ARGB_8888 bitmap that the caller then
 * owns, and every failure path recycles the bitmap and returns null. snapshot holds the lock for
 * the whole capture, including the SurfaceView wait, so captures run one at a time and release
 * waits for a running one. The PixelCopy callback runs on a lazily started thread of its own, so
 * the caller's thread can block on the latch without the callback needing that thread.
 */
package app.render

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.sqrt

/**
 * View 截图原语。
 * 私有线程 + allocation budget。SurfaceView 走 PixelCopy (同步 350ms timeout); TextureView 用同步 getBitmap;
 * 其他 View 或失败返回 null。
 */
internal class ViewSnapshotter {

    private val lock = Any()
    private var snapshotThread: HandlerThread? = null
    private var handler: Handler? = null
    private var released = false

    fun snapshot(view: View): Bitmap? {
        return synchronized(lock) {
            if (released) {
                return@synchronized null
            }
            val width = view.width
            val height = view.height
            if (width <= 0 || height <= 0) {
                return@synchronized null
            }
            val target = allocateBitmap(width, height) ?: return@synchronized null
            when (view) {
                is TextureView -> copyFromTexture(view, target)
                is SurfaceView -> copyFromSurface(view, target)
                else -> {
                    target.recycle()
                    null
                }
            }
        }
    }

    private fun copyFromSurface(view: SurfaceView, target: Bitmap): Bitmap? {
        val surface = view.holder.surface
        if (surface == null || !surface.isValid) {
            target.recycle()
            return null
        }
        // The waiter and the callback meet under callbackLock, and whichever side finds the copy
        // abandoned recycles the bitmap. If the wait times out first, timedOut is set and the late
        // callback recycles it. If the callback already finished, the waiter recycles it on
        // failure. An interrupt counts as a timeout.
        val latch = CountDownLatch(1)
        val callbackLock = Any()
        var finished = false
        var timedOut = false
        var success = false
        return try {
            PixelCopy.request(view, target, { result ->
                // 等待已超时时由回调负责回收 bitmap
                val shouldRecycle = synchronized(callbackLock) {
                    if (timedOut) {
                        true
                    } else {
                        finished = true
                        success = result == PixelCopy.SUCCESS
                        false
                    }
                }
                if (shouldRecycle && !target.isRecycled) {
                    target.recycle()
                }
                latch.countDown()
            }, getHandler())
            val completed = try {
                latch.await(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }
            val copyFinished = synchronized(callbackLock) {
                if (!completed && !finished) {
                    timedOut = true
                }
                finished
            }
            if (completed && success) {
                target
            } else {
                // copyFinished covers a callback that finished just as the wait gave up; that
                // callback will not recycle the bitmap itself.
                if ((completed || copyFinished) && !target.isRecycled) {
                    target.recycle()
                }
                null
            }
        } catch (_: Throwable) {
            target.recycle()
            null
        }
    }

    private fun copyFromTexture(view: TextureView, target: Bitmap): Bitmap? {
        if (!view.isAvailable) {
            target.recycle()
            return null
        }
        // getBitmap draws into the supplied bitmap, and if it throws, the target is recycled here.
        val bitmap = runCatching { view.getBitmap(target) }.getOrNull()
        if (bitmap == null && !target.isRecycled) {
            target.recycle()
        }
        return bitmap
    }

    /**
     * Scales by the smaller of the long-edge cap and the byte budget, and never scales up. For
     * example, 1920x1080 gives longEdgeScale 1280/1920 ≈ 0.667 and budgetScale sqrt(8388608 /
     * 8294400) ≈ 1.006, so the bitmap is 1280x720. Each side is floored at 1, and an allocation
     * failure, including running out of memory, returns null.
     */
    private fun allocateBitmap(width: Int, height: Int): Bitmap? {
        val longEdgeScale = minOf(1.0, MAX_SNAPSHOT_LONG_EDGE.toDouble() / max(width, height))
        val pixels = width.toDouble() * height
        // ARGB_8888 每像素 4 字节
        val budgetScale = sqrt(MAX_SNAPSHOT_BYTES.toDouble() / (pixels * 4))
        val scale = minOf(longEdgeScale, budgetScale, 1.0)
        val targetWidth = maxOf((width * scale).toInt(), 1)
        val targetHeight = maxOf((height * scale).toInt(), 1)
        return runCatching {
            Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        }.getOrNull()
    }

    /**
     * Takes no lock of its own; snapshot calls it while holding the lock, and never after release,
     * because snapshot returns early once released.
     */
    private fun getHandler(): Handler {
        val existing = handler
        if (existing != null) {
            return existing
        }
        val thread = HandlerThread("DCVodSnapshot").also { it.start() }
        snapshotThread = thread
        val created = Handler(thread.looper)
        handler = created
        return created
    }

    /**
     * Blocks until any running snapshot ends. The thread quits after the callbacks already queued
     * have run, and later snapshots return null.
     */
    fun release() {
        synchronized(lock) {
            if (released) {
                return@synchronized
            }
            released = true
            handler = null
            snapshotThread?.quitSafely()
            snapshotThread = null
        }
    }

    companion object {
        private const val SNAPSHOT_TIMEOUT_MS = 350L
        private const val MAX_SNAPSHOT_LONG_EDGE = 1280
        private const val MAX_SNAPSHOT_BYTES = 8_388_608
    }
}
