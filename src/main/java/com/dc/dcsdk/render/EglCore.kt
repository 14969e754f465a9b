package com.dc.dcsdk.render

/**
 * The retained frame store of a shared EGL context, as the renderers registered in
 * app.render.EglContextRegistry use it: frames drawn for display are drawn again into its sinks and
 * producers. No class of this program implements it; without a registered one, renderers draw
 * directly.
 */
interface EglCore {
    fun acquireFrameSink(): FrameSink?

    fun markFramePresented()

    fun primaryProducer(): FrameRenderer.Producer?

    fun secondaryProducer(): FrameRenderer.Producer?

    interface FrameSink {
        /** Runs [block] with the sink's target bound, passing the target size. */
        fun render(width: Int, height: Int, block: (Int, Int) -> Unit)

        fun draw(width: Int, height: Int, block: (Int, Int) -> Unit)

        fun markPresented()

        fun finishFrame()

        fun release()
    }
}

interface FrameRenderer {
    /** Receives each frame GlBridge draws: begin, one or more passes, then end. */
    interface Producer {
        fun beginFrame()

        fun renderPass(width: Int, height: Int, block: (Int, Int) -> Unit)

        fun endFrame()

        fun release()
    }
}
