package com.dc.dcsdk.render

import app.render.NoOpAwaitable

/** A GPU fence: await() reports whether the commands issued before it have finished. */
interface FenceSync {
    fun await(): Boolean

    fun close()

    companion object {
        /** A fence on the current EGL display, or one that is always signaled when none can be made. */
        fun create(): FenceSync = EglFenceSync.create() ?: NoOpAwaitable.INSTANCE
    }
}
