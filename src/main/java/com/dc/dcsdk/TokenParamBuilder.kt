package com.dc.dcsdk

import com.dc.dcsdk.MediaNode.MediaServerType

/** Query parameters of an edge auth request; null when there is no token. */
internal object TokenParamBuilder {
    fun buildParams(request: LiveEdgeAuthRequest): Map<String, String>? {
        val token = request.edgeToken ?: return null
        return buildMap {
            put("token", token)
            request.expireTimeSec?.let { put("expire", it.toString()) }
            // Only ZLMediaKit takes the vhost as a query parameter; NGINX gets it as the Host header.
            if (request.nodeSource == MediaServerType.ZLMEDIAKIT) request.vhost?.let { put("vhost", it) }
        }
    }
}
