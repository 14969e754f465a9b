/*
 * Wraps a WebRTC GlDrawer so each OES, RGB or YUV draw runs through drawViaRenderer with a lambda
 * that forwards to the matching delegate method. A FrameSink is requested from the pool only on
 * the first draw onto the default framebuffer, then cached until release. If the pool returns
 * null, the second pass is skipped and the request is retried on the next draw.
 */
package com.dc.dcsdk.render

import android.opengl.GLES20
import org.webrtc.RendererCommon

/**
 * WebRTC 的 [RendererCommon.GlDrawer] 适配器：每次绘制先原样交给 [delegate]；
 * 若当前绑定的是默认 framebuffer，再经缓存的 [EglCore.FrameSink] 重绘一次。
 * [releaseAfterDraw] 为 true 时，每次经 FrameSink 绘制后立即 finishFrame。
 */
internal class ThrottledGlDrawer(
    private val delegate: RendererCommon.GlDrawer,
    private val pool: EglCore,
    private val releaseAfterDraw: Boolean = false,
) : RendererCommon.GlDrawer {
    /**
     * Stays null until the pool returns a sink; release resets it, so a later draw would acquire a
     * new one.
     */
    private var cachedRenderer: EglCore.FrameSink? = null

    override fun drawOes(
        oesTextureId: Int,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) = drawViaRenderer(viewportX, viewportY, viewportWidth, viewportHeight) { sx, sy, sw, sh ->
        delegate.drawOes(oesTextureId, texMatrix, frameWidth, frameHeight, sx, sy, sw, sh)
    }

    override fun drawRgb(
        textureId: Int,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) = drawViaRenderer(viewportX, viewportY, viewportWidth, viewportHeight) { sx, sy, sw, sh ->
        delegate.drawRgb(textureId, texMatrix, frameWidth, frameHeight, sx, sy, sw, sh)
    }

    override fun drawYuv(
        yuvTextures: IntArray,
        texMatrix: FloatArray,
        frameWidth: Int,
        frameHeight: Int,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) = drawViaRenderer(viewportX, viewportY, viewportWidth, viewportHeight) { sx, sy, sw, sh ->
        delegate.drawYuv(yuvTextures, texMatrix, frameWidth, frameHeight, sx, sy, sw, sh)
    }

    /**
     * 先按原视口委托绘制；若当前绑定的是默认 framebuffer，则再经缓存的 FrameSink
     * （首次使用时向 [pool] 申请）以原点视口重绘一次。
     */
    private fun drawViaRenderer(
        sourceX: Int,
        sourceY: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        drawDelegate: (Int, Int, Int, Int) -> Unit,
    ) {
        drawDelegate(sourceX, sourceY, sourceWidth, sourceHeight)
        val currentFramebuffer = IntArray(1)
        // The binding is read after the delegate draw; any nonzero binding means an offscreen
        // target, and the second pass is skipped.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFramebuffer, 0)
        if (currentFramebuffer[0] != 0) return
        // A null from the pool is not cached, so the next draw on the default framebuffer asks
        // again.
        val renderer = cachedRenderer ?: pool.acquireFrameSink()?.also { cachedRenderer = it } ?: return
        // The sink gets the source viewport size, and the delegate redraws at origin over the
        // target size the sink passes, dropping the original offset: a viewport at (100, 50)
        // becomes (0, 0).
        renderer.draw(sourceWidth, sourceHeight) { targetWidth, targetHeight ->
            drawDelegate(0, 0, targetWidth, targetHeight)
        }
        if (releaseAfterDraw) renderer.finishFrame()
    }

    /** 对缓存的渲染器调用 finishFrame；缓存与 delegate 均保留。 */
    fun releaseCached() {
        cachedRenderer?.finishFrame()
    }

    /** 释放缓存的渲染器并清空缓存，随后释放 [delegate]。 */
    override fun release() {
        // The sink is released before the delegate, and the cache is cleared so releaseCached
        // becomes a no-op afterwards.
        cachedRenderer?.release()
        cachedRenderer = null
        delegate.release()
    }
}
