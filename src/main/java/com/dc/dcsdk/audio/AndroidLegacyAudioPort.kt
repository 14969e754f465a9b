/*
 * Wraps AudioManager, the Bluetooth headset profile proxy and call-state listeners behind
 * AudioPort, reading and setting mode, speakerphone and SCO directly while relaying platform
 * events to a single AudioPortListener. start registers an SCO/HFP broadcast receiver, an audio
 * device callback, the headset proxy when Bluetooth permission is granted, and a mode or
 * call-state monitor; close undoes each registration and clears the listener. Most callbacks are
 * registered with or posted to the supplied handler. Platform calls are wrapped in runCatching, so
 * failures are logged or become null instead of throwing.
 */
package com.dc.dcsdk.audio

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import app.core.AudioDeviceEntry
import app.core.StateUtils
import java.util.concurrent.Executor

/**
 * Android platform bindings for audio.
 */
@SuppressLint("MissingPermission")
internal class AndroidLegacyAudioPort(
    context: Context,
    private val handler: Handler,
    private val logger: (String) -> Unit,
) : AudioPort {

    /**
     * Property initializers run in order, so this must stay above hasBluetoothPermission, whose
     * hasPermission call reads it.
     */
    private val context = context.applicationContext
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Checked once at construction: BLUETOOTH_CONNECT on API 31+ and BLUETOOTH below. A later
     * grant is not seen; the value gates both the headset proxy in start and the HFP actions in
     * the SCO receiver filter.
     */
    private val hasBluetoothPermission = hasPermission(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        },
    )

    /**
     * Non-null only between start and close; every relayed event reads it at delivery time, so
     * events arriving after close are dropped.
     */
    private var listener: AudioPort.AudioPortListener? = null
    private var started = false
    private var scoReceiver: BroadcastReceiver? = null
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Holds an AudioManager.OnModeChangedListener on API 31+ or a PhoneStateListener below;
     * unregisterTelephonyMonitor picks the cast by the same SDK check, and null means no monitor
     * is registered.
     */
    private var modeListener: Any? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var headset: BluetoothHeadset? = null
    /**
     * Set when the headset proxy connects and cleared when its service disconnects; the headset
     * queries return null while false, even if headset still holds the old proxy.
     */
    private var headsetConnected = false

    override fun getMode2(): Int = audioManager.mode

    override fun setMode(mode: Int) {
        audioManager.mode = mode
    }

    override fun getOutputDevices(): List<AudioDeviceEntry> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.isSink }
            .map { AudioDeviceEntry(it.id, it.type) }

    override fun isScoAvailableOffCall(): Boolean = audioManager.isBluetoothScoAvailableOffCall

    /**
     * Registering a null receiver registers nothing and returns the last sticky SCO broadcast, so
     * the current state is read without listening. Yields -1 if that intent lacks the extra, and
     * null if there is no sticky intent or the call throws.
     */
    override fun getScoState(): Int? {
        return runCatching {
            val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    null,
                    filter,
                    Context.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(null, filter)
            }?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
        }.getOrNull()
    }

    override fun isSpeakerphoneOn(): Boolean = audioManager.isSpeakerphoneOn

    /**
     * Null means unknown: no proxy yet, its service disconnected, or the query threw. Otherwise
     * true when any HFP device is connected.
     */
    override fun isHeadsetConnected(): Boolean? {
        val state = headset ?: return null
        if (!headsetConnected) return null
        return runCatching {
            @Suppress("DEPRECATION")
            state.connectedDevices.isNotEmpty()
        }.getOrNull()
    }

    /**
     * Same null rules as isHeadsetConnected; true only if some connected headset currently has an
     * audio link.
     */
    override fun isHeadsetAudioConnected(): Boolean? {
        val state = headset ?: return null
        if (!headsetConnected) return null
        return runCatching {
            state.connectedDevices.any { state.isAudioConnected(it) }
        }.getOrNull()
    }

    override fun setSpeakerphoneOn(on: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }

    override fun startSco() {
        @Suppress("DEPRECATION")
        audioManager.startBluetoothSco()
    }

    override fun stopSco() {
        @Suppress("DEPRECATION")
        audioManager.stopBluetoothSco()
    }

    override fun setScoOn(on: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = on
    }

    /**
     * A repeated start without close changes nothing, keeps the first listener and reports whether
     * a mode monitor already exists.
     */
    override fun start(listener: AudioPort.AudioPortListener): AudioPort.StartResult {
        if (started) return AudioPort.StartResult(modeListenerRegistered = modeListener != null)
        started = true
        this.listener = listener
        // The receiver and device callback are registered regardless of permission; without it
        // only SCO state updates and device list changes are reported.
        registerScoReceiver()
        registerDeviceCallback()
        if (hasBluetoothPermission) {
            initBluetoothProfile()
        } else {
            logger("BLUETOOTH permission missing; using device list and sticky SCO state only")
        }
        return AudioPort.StartResult(modeListenerRegistered = registerTelephonyMonitor())
    }

    /**
     * Unregistration failures are swallowed and each reference is cleared anyway, so close always
     * runs to the end and a later start registers afresh.
     */
    override fun close() {
        if (!started) return
        started = false
        listener = null

        scoReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        scoReceiver = null

        deviceCallback?.let { runCatching { audioManager.unregisterAudioDeviceCallback(it) } }
        deviceCallback = null

        unregisterTelephonyMonitor()

        // Closed through the adapter captured in initBluetoothProfile; headsetConnected is reset
        // so the queries return null until a new proxy connects.
        headset?.let { runCatching { bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it) } }
        headset = null
        headsetConnected = false
    }

    private fun hasPermission(permission: String): Boolean =
        runCatching { context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)

    /**
     * The proxy arrives asynchronously and is usable only after onServiceConnected has run on the
     * handler.
     */
    private fun initBluetoothProfile() {
        val adapter = runCatching {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        }.getOrNull()
        bluetoothAdapter = adapter
        if (adapter == null) {
            logger("no bluetooth adapter")
            return
        }
        val connection = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                handler.post {
                    // close may run between getProfileProxy and this post, so a late proxy is
                    // closed instead of stored.
                    val headsetProxy = proxy as? BluetoothHeadset ?: return@post
                    if (!started) {
                        runCatching { adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy) }
                        return@post
                    }
                    // A different proxy stored earlier is closed before replacement, leaving one
                    // open proxy.
                    headset?.takeIf { it !== headsetProxy }?.let {
                        runCatching { adapter.closeProfileProxy(BluetoothProfile.HEADSET, it) }
                    }
                    headset = headsetProxy
                    headsetConnected = true
                    listener?.onHeadsetChanged()
                }
            }

            // Only the flag drops here; headset keeps the stale proxy until a later
            // onServiceConnected replaces it.
            override fun onServiceDisconnected(profile: Int) {
                handler.post {
                    headsetConnected = false
                    listener?.onHeadsetChanged()
                }
            }
        }
        // A thrown exception is logged and treated like a false return from getProfileProxy.
        val ok = runCatching {
            adapter.getProfileProxy(context, connection, BluetoothProfile.HEADSET)
        }.getOrElse {
            logger("getProfileProxy failed: ${it.message}")
            false
        }
        if (!ok) logger("HFP proxy unavailable")
    }

    private fun registerDeviceCallback() {
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                listener?.onDevicesChanged()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                listener?.onDevicesChanged()
            }
        }
        // deviceCallback is assigned only after registration succeeds, so close unregisters only a
        // registered callback.
        runCatching {
            audioManager.registerAudioDeviceCallback(callback, handler)
            deviceCallback = callback
        }.onFailure { logger("register audio device callback failed: ${it.message}") }
    }

    private fun registerScoReceiver() {
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).apply {
            if (hasBluetoothPermission) {
                addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            }
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // After close, listener is null and broadcasts are ignored; a null intent or
                // action is ignored too.
                val current = listener ?: return
                when (intent?.action ?: return) {
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> current.onHeadsetChanged()
                    // -9 is what gets logged when the state or previous-state extra is absent.
                    BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED -> current.onLog(
                        "hfp_audio=${
                            intent.getIntExtra(
                                BluetoothProfile.EXTRA_STATE,
                                -9,
                            )
                        } prev=${intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -9)}",
                    )
                    // States are named by ScoStateNames.format, e.g. SCO_AUDIO_STATE_CONNECTED
                    // logs as CONNECTED, while a missing extra logs as -9.
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> current.onLog(
                        "sco_state=${
                            ScoStateNames.format(
                                intent.getIntExtra(
                                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                                    -9,
                                ),
                            )
                        } prev=${
                            ScoStateNames.format(
                                intent.getIntExtra(
                                    AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                                    -9,
                                ),
                            )
                        }",
                    )
                }
            }
        }
        // API 33+ requires an explicit export flag; both branches deliver onReceive on handler.
        runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter, null, handler)
            }
            scoReceiver = receiver
        }.onFailure { logger("register SCO/HFP receiver failed: ${it.message}") }
    }

    /**
     * Call-state observer: API 31+ `AudioManager.OnModeChangedListener` posted to [handler],
     * else `PhoneStateListener` via `TelephonyManager`. Returns whether a listener is registered.
     */
    private fun registerTelephonyMonitor(): Boolean {
        // Each branch stores its token in modeListener; a missing TelephonyManager throws so it is
        // logged like any other failure.
        val result = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                modeListener = ModeListenerHelper.addModeListener(audioManager, handler, ::dispatchModeChanged)
            } else {
                val telephonyManager = context.getSystemService(TelephonyManager::class.java)
                    ?: throw IllegalStateException("no TelephonyManager")
                @Suppress("DEPRECATION")
                val telephonyListener = object : PhoneStateListener() {
                    @Suppress("DEPRECATION")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        // Below API 31, any non-idle call state, ringing or off-hook, counts as
                        // active.
                        listener?.onActiveChanged(state != TelephonyManager.CALL_STATE_IDLE)
                    }
                }
                @Suppress("DEPRECATION")
                telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_CALL_STATE)
                modeListener = telephonyListener
            }
        }
        result.onFailure { logger("telephony monitor unavailable (${it.message}); falling back to getMode()") }
        // True only when no exception occurred and a token was stored.
        return result.isSuccess && modeListener != null
    }

    /**
     * modeListener is cleared first, so a repeated call returns early even if removal threw.
     */
    private fun unregisterTelephonyMonitor() {
        val token = modeListener ?: return
        modeListener = null
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ModeListenerHelper.removeModeListener(audioManager, token)
            } else {
                // LISTEN_NONE stops all callbacks for that PhoneStateListener; with no
                // TelephonyManager there is nothing to remove.
                val telephonyManager = context.getSystemService(TelephonyManager::class.java)
                @Suppress("DEPRECATION")
                telephonyManager?.listen(token as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }
    }

    /**
     * Reached only behind SDK_INT >= S checks, matching the RequiresApi level.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private object ModeListenerHelper {
        fun addModeListener(
            audioManager: AudioManager,
            handler: Handler,
            onState: (Int) -> Unit,
        ): AudioManager.OnModeChangedListener {
            val modeListener = AudioManager.OnModeChangedListener { onState(it) }
            // The executor reposts each callback to handler, so mode changes reach
            // dispatchModeChanged on the same thread as the other registered events.
            audioManager.addOnModeChangedListener(Executor { handler.post(it) }, modeListener)
            return modeListener
        }

        fun removeModeListener(audioManager: AudioManager, listener: Any) {
            audioManager.removeOnModeChangedListener(listener as AudioManager.OnModeChangedListener)
        }
    }

    /**
     * On API 31+, the audio mode value is mapped to active or not by StateUtils.isActiveState.
     */
    private fun dispatchModeChanged(state: Int) {
        listener?.onActiveChanged(StateUtils.isActiveState(state))
    }

    /**
     * Unknown codes, including the -9 used for missing extras, fall back to their decimal text.
     */
    companion object ScoStateNames {
        private fun format(state: Int): String = when (state) {
            AudioManager.SCO_AUDIO_STATE_ERROR -> "ERROR"
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> "DISCONNECTED"
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> "CONNECTED"
            AudioManager.SCO_AUDIO_STATE_CONNECTING -> "CONNECTING"
            else -> state.toString()
        }
    }
}
