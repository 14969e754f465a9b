/*
 * Bundles node type, vhost, expiry and edge token for building auth parameters.
 */
package com.dc.dcsdk

import com.dc.dcsdk.MediaNode.MediaServerType

internal data class LiveEdgeAuthRequest(
    val nodeSource: MediaServerType,
    val vhost: String?,
    val expireTimeSec: Long?,
    val edgeToken: String?,
)
