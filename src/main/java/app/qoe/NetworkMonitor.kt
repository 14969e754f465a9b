/*
 * Tracks the device's default network through a ConnectivityManager callback and exposes it as a
 * QoeNetworkState. attach registers MonitorCallback at most once, and registers again only after a
 * failed attempt. The callback writes the active handle, the state and the PRESENT/ABSENT status,
 * which current and networkAvailable read from any thread through atomics and a volatile field.
 * onAvailable first marks the network as available with an unknown type, and onCapabilitiesChanged
 * fills in the real type only for the handle that onAvailable reported last.
 */
package app.qoe

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 记录当前网络句柄、网络状态与监测状态。
 */
object NetworkMonitor {

    /**
     * Handle from the latest onAvailable. Callbacks for any other handle are compared against it
     * and ignored, so a late onLost for a replaced network cannot clear the newer state.
     */
    @Volatile private var active: Network? = null
    private val stateRef = AtomicReference(QoeNetworkState(ConnectionType.UNKNOWN, false))
    private val statusRef = AtomicReference(MonitorStatus.ABSENT)
    private val attached = AtomicBoolean(false)

    /** 将网络能力映射为网络状态。 */
    private fun toNetworkState(capabilities: NetworkCapabilities): QoeNetworkState =
        QoeNetworkState(
            ConnectionType.from(capabilities),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        )

    /** Registers the callback once; later calls keep the first registration. */
    fun attach(context: Context) {
        // compareAndSet lets only the first caller through; concurrent or later calls return
        // without registering.
        if (!attached.compareAndSet(false, true)) return
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(MonitorCallback())
        }.onFailure { attached.set(false) }
    }

    fun current(): QoeNetworkState = stateRef.get()

    /** Null while no network has been reported, so uploads are not held back on an unknown state. */
    fun networkAvailable(): Boolean? = stateRef.get().available.takeIf { statusRef.get() == MonitorStatus.PRESENT }

    enum class MonitorStatus {
        PRESENT,
        ABSENT
    }

    /** 只跟踪最近一次可用的网络，其他网络的回调被忽略。 */
    class MonitorCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            active = network
            // Capabilities are not known yet, so the type stays UNKNOWN while availability is true
            // until onCapabilitiesChanged maps the real capabilities.
            stateRef.set(QoeNetworkState(ConnectionType.UNKNOWN, true))
            statusRef.set(MonitorStatus.PRESENT)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (network != active) return
            stateRef.set(toNetworkState(networkCapabilities))
        }

        override fun onLost(network: Network) {
            if (network != active) return
            active = null
            stateRef.set(QoeNetworkState(ConnectionType.UNKNOWN, false))
            statusRef.set(MonitorStatus.ABSENT)
        }
    }
}
