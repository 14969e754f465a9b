package com.dc.dcsdk.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.HandlerScheduler
import stream.SessionMode
import java.util.concurrent.atomic.AtomicBoolean

class AudioSession private constructor() {
    @Volatile
    var mode: SessionMode = SessionMode.SDK_MANAGED

    @Volatile
    var generation: Long = 0L

    private var leaseCount = 0

    @Volatile
    var callback: (() -> Unit)? = null

    val isSdkManaged: Boolean
        get() = mode == SessionMode.SDK_MANAGED

    @Synchronized
    fun acquireLease(): Lease {
        // The lease records the mode at acquisition, so later mode changes do not alter it.
        leaseCount++
        return Lease(mode)
    }

    inner class Lease internal constructor(val mode: SessionMode) : AutoCloseable {
        private val released = AtomicBoolean()

        override fun close() {
            // Closing twice decrements leaseCount only once. The lock is the session monitor, the
            // same one acquireLease holds.
            if (released.compareAndSet(false, true)) {
                synchronized(this@AudioSession) { leaseCount-- }
            }
        }
    }

    private var route: BtScoController? = null

    /**
     * The plug-in's setAudioRoute: the speaker when [useSpeaker], else the earpiece, unless a wired
     * or Bluetooth SCO headset takes the audio (RouteSelector's AUTO rules). The port opens on the
     * first call, on the main looper. Returns whether the route reached the platform; nothing is
     * changed while the session is not SDK-managed.
     */
    @Synchronized
    fun setAudioRoute(context: Context, useSpeaker: Boolean): Boolean {
        val controller = route ?: run {
            val handler = Handler(Looper.getMainLooper())
            val port = AndroidLegacyAudioPort(context, handler) { Log.d(TAG, it) }
            val devices = object : BtScoController.DeviceSource {
                override fun listDevices() = port.getOutputDevices()

                override fun recordEvent(message: String) {
                    Log.d(TAG, message)
                }
            }
            BtScoController(port, HandlerScheduler(handler), devices, logger = { Log.d(TAG, it) })
                .also { it.openPort(); route = it }
        }
        val config = BtScoController.PortConfig(null, useSpeaker) { isSdkManaged }
        return controller.applyRoute(config, true, "setAudioRoute").reachedController
    }

    companion object {
        private const val TAG = "AudioSession"

        val instance = AudioSession()
    }
}
