/*
 * Reports the current connection type by reading the active network's capabilities through
 * ConnectivityManager and passing the four transport flags to NetworkTypeResolver. Several cases
 * yield ConnectionType.UNKNOWN: no context, no ACCESS_NETWORK_STATE permission, no active network,
 * no capabilities, or a thrown exception. Exceptions are also logged as warnings.
 */
package app.qoe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.stream.Logger

internal class NetworkTypeProvider(context: Context?) : NetworkTypeSource {
    /**
     * Holds the application context rather than the caller's. A null constructor argument makes
     * every lookup return UNKNOWN.
     */
    private val appContext = context?.applicationContext

    override fun getNetworkType(): ConnectionType {
        val context = appContext ?: return ConnectionType.UNKNOWN
        if (!hasNetworkPermission(context)) return ConnectionType.UNKNOWN
        return runCatching {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // runCatching is inline, so these returns exit getNetworkType directly with UNKNOWN
            // and do not go through onFailure.
            val network = connectivityManager.activeNetwork ?: return ConnectionType.UNKNOWN
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return ConnectionType.UNKNOWN
            NetworkTypeResolver.resolve(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            )
        }.onFailure { throwable ->
            Logger.warn("InteractiveQoeBinder", "read rtc qoe network type failed: ${throwable.message}")
        }.getOrDefault(ConnectionType.UNKNOWN)
    }

    fun hasNetworkPermission(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
    }
}
