package app.qoe

/**
 * subtype is optional and defaults to null.
 */
internal data class QoeNetworkState(
    val type: ConnectionType,
    val available: Boolean,
    val subtype: String? = null,
)
