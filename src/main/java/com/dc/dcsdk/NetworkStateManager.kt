/*
 * Tracks whether the active network has both the internet and validated capabilities, and tells
 * registered listeners when that changes. A process-wide instance from getOrCreate must be given a
 * Context through init, which checks ACCESS_NETWORK_STATE and registers a ConnectivityManager
 * callback. The callback updates the shared networkAvailable flag and fans out to every listener.
 * Without the permission, init still completes, but nothing is registered and queries report no
 * network.
 */
package com.dc.dcsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.stream.Logger
import java.util.concurrent.CopyOnWriteArraySet

class NetworkStateManager {
    /**
     * Both methods are called from the ConnectivityManager callback, not on the thread that called
     * addListener.
     */
    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }

    /**
     * In a copy-on-write set, adding the same listener twice keeps one entry. Dispatch iterates a
     * snapshot, so a listener may add or remove listeners inside its own callback.
     */
    private val listeners = CopyOnWriteArraySet<NetworkStateListener>()
    /**
     * Set on both the normal path and the missing-permission path, so a second init is a no-op
     * either way.
     */
    private var initialized = false
    private var context: Context? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkAvailable = false

    fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    /**
     * Synchronized so two concurrent first calls cannot both register a callback. Only the
     * application context is stored, so an Activity passed in is not retained.
     */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        this.context = context.applicationContext
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (!hasNetworkPermission()) {
            Logger.warn("NetworkStateManager", "🌐 Missing ACCESS_NETWORK_STATE; NetworkStateManager disabled")
            networkAvailable = false
            initialized = true
            return
        }

        registerCallback()
        refreshAvailability()

        initialized = true
        Logger.debug("NetworkStateManager", "🌐 网络状态监听器初始化完成")
    }

    /**
     * Rewrites the flag without notifying listeners. Later capability changes compare against this
     * value, but the method itself fires nothing.
     */
    fun refreshAvailability() {
        networkAvailable = hasValidatedInternet()
        Logger.debug("NetworkStateManager", "🌐 当前网络状态: ${if (networkAvailable) "可用" else "不可用"}")
    }

    /**
     * Asks ConnectivityManager directly instead of reading the cached flag. It returns false if
     * init has not run, the permission is missing, or there is no active network or no
     * capabilities. Otherwise both INTERNET and VALIDATED are required, so a captive-portal
     * network with INTERNET alone gives false.
     */
    fun hasValidatedInternet(): Boolean {
        if (!initialized) return false
        if (!hasNetworkPermission()) return false
        val cm = connectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return hasInternet && isValidated
    }

    private fun hasNetworkPermission(): Boolean {
        val ctx = context ?: return false
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each call is wrapped on its own, so one throwing listener does not stop the rest from
     * hearing the change.
     */
    private fun dispatchAvailable() {
        for (listener in listeners) {
            try {
                listener.onNetworkAvailable()
            } catch (e: Exception) {
                Logger.errorWithThrowable("NetworkStateManager", "通知网络可用时发生异常", e)
            }
        }
    }

    private fun dispatchLost() {
        for (listener in listeners) {
            try {
                listener.onNetworkLost()
            } catch (e: Exception) {
                Logger.errorWithThrowable("NetworkStateManager", "通知网络丢失时发生异常", e)
            }
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val wasAvailable = networkAvailable
                networkAvailable = hasValidatedInternet()
                Logger.debug("NetworkStateManager", "🌐 网络状态变化: ${wasAvailable} -> ${networkAvailable}")

                if (!wasAvailable && networkAvailable) {
                    dispatchAvailable()
                } else if (wasAvailable && !networkAvailable) {
                    dispatchLost()
                }
            }
        }
    }

    /**
     * The request matches only networks that are both internet-capable and validated.
     */
    private fun registerCallback() {
        if (!hasNetworkPermission()) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Dispatches even when the flag is already true, so listeners can get
            // onNetworkAvailable twice in a row if several matching networks appear.
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Logger.debug("NetworkStateManager", "🌐 网络连接可用")
                networkAvailable = true
                dispatchAvailable()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Logger.debug("NetworkStateManager", "🌐 网络连接丢失")
                networkAvailable = false
                dispatchLost()
            }

            // Dispatches only on an edge. With the flag true, losing VALIDATED gives one
            // onNetworkLost, and a repeat change with the same bits gives nothing.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                Logger.debug("NetworkStateManager", "🌐 网络能力变化: Internet=$hasInternet, Validated=$isValidated")

                if (hasInternet && isValidated && !networkAvailable) {
                    networkAvailable = true
                    dispatchAvailable()
                } else if ((!hasInternet || !isValidated) && networkAvailable) {
                    networkAvailable = false
                    dispatchLost()
                }
            }
        }

        connectivityManager?.registerNetworkCallback(request, networkCallback!!)
    }

    companion object {
        @Volatile
        private var instance: NetworkStateManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one.
         */
        fun getOrCreate(): NetworkStateManager {
            return instance ?: synchronized(this) {
                instance ?: NetworkStateManager().also { instance = it }
            }
        }

    }
}
