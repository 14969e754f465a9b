package com.dc.dcsdk

import app.stream.NativeReleaseResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore

/** One generation of ResourcePool's playback resource, with its creation gate and release result. */
internal class PooledResource(val generation: Long, val createdAt: Any?) {
    enum class ResourceState { CREATING, READY, RETIRED }

    /** A one-permit gate; once sealed it hands out no permit again. */
    class Gate {
        private val permits = Semaphore(1)
        @Volatile
        private var sealed = false

        fun tryAcquire(): Boolean = !sealed && permits.tryAcquire()

        fun release() = permits.release()

        fun seal() {
            sealed = true
        }
    }

    @Volatile
    var state = ResourceState.CREATING
    val semaphore = Gate()
    val completion = CompletableFuture<NativeReleaseResult>()
}
