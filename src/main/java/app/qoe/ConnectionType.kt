/*
 * Classifies a network into one connection type. from reads the VPN, Wi-Fi, cellular and Ethernet
 * transport flags from Android NetworkCapabilities and leaves the precedence among them to
 * NetworkTypeResolver.
 */
package app.qoe

import android.net.NetworkCapabilities

enum class ConnectionType {
    UNKNOWN,
    VPN,
    WIFI,
    CELLULAR,
    ETHERNET;

    companion object {
        fun from(capabilities: NetworkCapabilities): ConnectionType = NetworkTypeResolver.resolve(
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
        )
    }
}
