package com.dc.dcsdk

/**
 * Holds a lease with its priority, deadline and label; closing it releases the lease.
 */
internal class LeaseHandle(
    private val lease: Releasable,
    val priority: Int,
    val deadline: Long,
    val label: String?
) : AutoCloseable {
    fun release() {
        lease.release()
    }

    /**
     * close() forwards to release(), so use {} releases the lease; nothing records an earlier
     * release.
     */
    override fun close() {
        release()
    }

    interface Releasable {
        fun release()
    }

    companion object
}
