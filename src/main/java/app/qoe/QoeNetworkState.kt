/*
 * Holds a connection type, whether the connection is available, and an optional subtype.
 */
package app.qoe

data class QoeNetworkState(
    val type: ConnectionType,
    val available: Boolean,
    val subtype: String? = null,
)
