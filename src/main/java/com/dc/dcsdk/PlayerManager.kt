package com.dc.dcsdk

/** Stream status as pollUntil reads it from a link check. */
internal object PlayerManager {
    enum class ConnectionStatus { LIVE, PENDING, UNKNOWN, GONE, UNSUPPORTED, AUTH_FAILED }

    /** One link check: the stream's status and the server's code. */
    data class Link(val status: ConnectionStatus, val code: Int)
}
