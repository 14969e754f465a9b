package com.dc.dcsdk

/**
 * Releases the given profile lease.
 */
internal class ProfileLeaseReleaser(private val receiver: RtmpPlayer.ProfileLease) : () -> Unit {
    /**
     * Wraps the lease release as a plain () -> Unit so it can be passed as a callback.
     */
    override fun invoke() = receiver.releaseProfileLease()
}
