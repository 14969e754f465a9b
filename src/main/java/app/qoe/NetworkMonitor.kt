package app.qoe

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicReference

/**
 * 记录当前网络句柄、网络状态与监测状态。
 */
object NetworkMonitor {

    @Volatile private var active: Network? = null
    private val stateRef = AtomicReference(NetworkState(ConnectionType.UNKNOWN, false))
    private val statusRef = AtomicReference(MonitorStatus.ABSENT)

    /** 将网络能力映射为网络状态。 */
    private fun toNetworkState(capabilities: NetworkCapabilities): NetworkState =
        NetworkState(
            ConnectionType.from(capabilities),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        )

    enum class MonitorStatus {
        PRESENT,
        ABSENT
    }

    /** 只跟踪最近一次可用的网络，其他网络的回调被忽略。 */
    class MonitorCallback : ConnectivityManager.NetworkCallback() {

        /**
         * Each newly available network replaces the tracked one. Its type stays UNKNOWN until
         * onCapabilitiesChanged reports it.
         */
        override fun onAvailable(network: Network) {
            active = network
            stateRef.set(NetworkState(ConnectionType.UNKNOWN, true))
            statusRef.set(MonitorStatus.PRESENT)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (network != active) return
            stateRef.set(toNetworkState(networkCapabilities))
        }

        override fun onLost(network: Network) {
            // Losing a network that is not tracked changes nothing, so the newer network's state
            // is kept.
            if (network != active) return
            active = null
            stateRef.set(NetworkState(ConnectionType.UNKNOWN, false))
            statusRef.set(MonitorStatus.ABSENT)
        }
    }
}
