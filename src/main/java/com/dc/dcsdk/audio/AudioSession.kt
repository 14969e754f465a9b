package com.dc.dcsdk.audio

import stream.SessionMode
import java.util.concurrent.atomic.AtomicBoolean

class AudioSession private constructor() {
    @Volatile
    var mode: SessionMode = SessionMode.SDK_MANAGED

    @Volatile
    var generation: Long = 0L

    private var leaseCount = 0

    @Volatile
    var callback: (() -> Unit)? = null

    val isSdkManaged: Boolean
        get() = mode == SessionMode.SDK_MANAGED

    @Synchronized
    fun acquireLease(): Lease {
        // The lease records the mode at acquisition, so later mode changes do not alter it.
        leaseCount++
        return Lease(mode)
    }

    inner class Lease internal constructor(val mode: SessionMode) : AutoCloseable {
        private val released = AtomicBoolean()

        override fun close() {
            // Closing twice decrements leaseCount only once. The lock is the session monitor, the
            // same one acquireLease holds.
            if (released.compareAndSet(false, true)) {
                synchronized(this@AudioSession) { leaseCount-- }
            }
        }
    }

    companion object {
        val instance = AudioSession()
    }
}
