package com.dc.dcsdk

/** A media edge node, by the server software it runs. */
internal object MediaNode {
    enum class MediaServerType { NGINX, ZLMEDIAKIT, UNKNOWN }
}
