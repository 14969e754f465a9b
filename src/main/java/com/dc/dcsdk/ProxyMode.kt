package com.dc.dcsdk

/** Which node a proxy address is resolved for. */
enum class ProxyMode { SIGNALING }
