/*
 * Drives Android call audio routing through an AudioPort, with a ScoMachine tracking Bluetooth SCO
 * state. openPort starts the port with portCallbacks, which forward broadcasts, active-state and
 * device changes into the machine. applyRoute reads the output devices and proxy headset state,
 * gives the machine an auto plan, asks RouteSelector for a decision and writes speakerphone only
 * when it differs from the current value. The last decision and device list are cached for
 * currentDeviceType. Most port calls are wrapped in runCatching, so a throwing port degrades to
 * defaults instead of propagating.
 */
package com.dc.dcsdk.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.dc.dcsdk.audio.RouteSelector.RouteDecision
import app.core.AudioDeviceEntry
import app.core.Scheduler
import app.core.StateUtils
import stream.AudioRoute

class BtScoController(
    private val controller: AudioPort,
    scheduler: Scheduler,
    private val deviceSource: DeviceSource,
    timings: ScoMachine.Timings = ScoMachine.Timings(),
    private val logger: (String) -> Unit = {}
) {
    // Supplies the list that readSnapshot scans for a Bluetooth SCO entry, and receives event
    // names such as "bt_sco_changed", "device_changed" and "headset_changed".
    interface DeviceSource {
        fun listDevices(): List<AudioDeviceEntry>
        fun recordEvent(message: String)
    }

    // scoEnabled reaches RouteSelector as defaultSpeaker; enabledCheck is evaluated on every
    // applyRoute call, after the device queries.
    class PortConfig(
        val source: RouteSource?,
        val scoEnabled: Boolean,
        val enabledCheck: () -> Boolean
    )

    // Set once by openPort and never cleared, even by release, so the port is started at most once
    // per controller.
    private var opened = false
    private var devices: List<AudioDeviceEntry> = emptyList()
    // Compared by data-class equality to log the plan only on change, and read by
    // currentDeviceType.
    private var lastDecision: RouteDecision? = null

    private val machineCallbacks = object : ScoMachine.Callbacks {
        // A throwing mode read yields null rather than false, so the machine can tell unknown from
        // inactive.
        override fun isSessionActive(): Boolean? =
            runCatching { StateUtils.isActiveState(controller.getMode2()) }.getOrNull()

        // Reports true whenever the port call does not throw, whatever the call returns.
        override fun startSco(): Boolean =
            runCatching { controller.startSco() }.isSuccess

        override fun stopSco() {
            // Not wrapped, so a failure here propagates into the machine.
            controller.stopSco()
        }

        override fun setCommunicationDevice(selectsHeadset: Boolean) {
            controller.setScoOn(selectsHeadset)
        }

        override fun clearCommunicationDevice() {
            controller.setScoOn(false)
        }

        // Each read is isolated: a failed device listing counts as no headset, and a failed SCO
        // state or mode read becomes null. scoOn is true only for SCO_AUDIO_STATE_CONNECTED.
        override fun readSnapshot(): ScoMachine.Snapshot {
            val hasHeadset = runCatching {
                deviceSource.listDevices().any { it.type() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            }.getOrDefault(false)
            val scoOn = runCatching { controller.getScoState() }.getOrNull()?.let { it == AudioManager.SCO_AUDIO_STATE_CONNECTED }
            val mode = runCatching { controller.getMode2() }.getOrNull()
            return SnapshotFactory.create(hasHeadset, scoOn, mode)
        }
    }

    private val machine = ScoMachine(
        callbacks = machineCallbacks,
        scheduler = scheduler,
        onChanged = { deviceSource.recordEvent("bt_sco_changed") },
        logger = { logger("[BT-SCO] $it") },
        timings = timings
    )

    private val portCallbacks = object : AudioPort.AudioPortListener {
        override fun onLog(broadcastAction: String) {
            logger("[BT-SCO] broadcast $broadcastAction")
            machine.onBroadcast(broadcastAction)
        }

        override fun onActiveChanged(connected: Boolean) {
            machine.onPortState(connected)
        }

        override fun onDevicesChanged() {
            machine.onEvent("device_changed")
            deviceSource.recordEvent("device_changed")
        }

        // Only logged and recorded; the machine is not notified of headset changes.
        override fun onHeadsetChanged() {
            logger("[BT-SCO] HFP headset connection changed")
            deviceSource.recordEvent("headset_changed")
        }
    }

    fun applyRoute(
        config: PortConfig,
        forced: Boolean,
        reason: String
    ): Applied {
        // The plan is always AUTO here, so the choice between speaker and earpiece comes only from
        // config.scoEnabled.
        val audioRoute =
            AudioRoute.AUTO

        // A failed device query returns before enabledCheck, leaving the machine plan and
        // lastDecision unchanged.
        val devices = runCatching { controller.getOutputDevices() }.getOrElse {
            logger("[BT-SCO] query output devices failed: ${it.message}")
            return Applied(
                reachedController = false,
                speakerphoneWritten = false
            )
        }
        // True only when the call succeeds and returns true; a throwing call counts as no proxy
        // headset.
        val proxyHeadset = runCatching { controller.isHeadsetConnected() }.getOrNull() == true

        // A disabled session returns here without touching the machine, the cache or the
        // speakerphone.
        if (!config.enabledCheck()) {
            return Applied(
                reachedController = false,
                speakerphoneWritten = false
            )
        }

        // The auto flag is true when a proxy headset is reported or a usable Bluetooth SCO device
        // is listed.
        machine.setPlan(
            auto = RouteSelector.canAutoRoute(
                audioRoute = audioRoute,
                devices = devices,
                proxyHeadset = proxyHeadset
            ),
            reason = reason
        )

        val decision = RouteSelector.selectRoute(
            plan = audioRoute,
            defaultSpeaker = config.scoEnabled,
            devices = devices,
            proxyHeadset = proxyHeadset,
            proxyCapable = machine.proxyCapable()
        )

        if (decision != lastDecision) {
            logger(
                "[BT-SCO] plan route=$audioRoute defaultSpeaker=${config.scoEnabled} " +
                        "proxyHeadset=$proxyHeadset devices=${devices.map { it.type() }} " +
                        "-> $decision phase=${machine.phase()} block=${machine.blockReason()}"
            )
        }

        lastDecision = decision
        // Kept for currentDeviceType, which matches AnyOf targets against this list.
        this.devices = devices

        // A Reject still reports reachedController true, since the port was queried and a decision
        // made.
        return when (decision) {
            is RouteDecision.Reject -> Applied(
                reachedController = true,
                speakerphoneWritten = false
            )

            is RouteDecision.Route -> {
                var written = false

                // Read and write share one runCatching: a failed read writes nothing, and written
                // is set before the setter runs, so a throwing setter still reports true.
                runCatching {
                    val current = controller.isSpeakerphoneOn()

                    if (current != decision.speakerphone) {
                        written = true
                        controller.setSpeakerphoneOn(decision.speakerphone)
                    }
                }.onFailure {
                    logger("[BT-SCO] set speakerphone failed: ${it.message}")
                }

                Applied(
                    reachedController = true,
                    speakerphoneWritten = written
                )
            }
        }
    }

    fun openPort() {
        if (opened) return
        opened = true

        // A failed start is logged and treated as StartResult(false), so the machine is told the
        // mode listener is not registered.
        val result =
            runCatching { controller.start(portCallbacks) }
                .onFailure {
                    logger("[BT-SCO] port open failed: ${it.message}")
                }
                .getOrDefault(AudioPort.StartResult(false))

        machine.setOpened(result.modeListenerRegistered)
    }

    fun resetMachine() {
        machine.reset()
    }

    fun refresh() {
        machine.refresh(false)
    }

    fun announce(event: String) {
        machine.onEvent(event)
    }

    // Stops the machine before closing the port and ignores close failures; opened stays true, so
    // openPort will not start the port again.
    fun release() {
        machine.stop()
        runCatching { controller.close() }
    }

    fun blockReason(): ScoMachine.BlockReason =
        machine.blockReason()

    // Needs both the IDLE phase and no pending work in the machine.
    fun isIdle(): Boolean =
        machine.phase() == ScoMachine.Phase.IDLE && !machine.hasPending()

    fun currentDeviceType(): Int {
        val deviceType = when {
            // An active headset lease reports SCO regardless of the cached decision.
            machine.hasHeadsetLease() ->
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO

            else -> {
                // Only non-SCO routes are considered. An AnyOf target resolves to the first
                // cached device of a listed type, e.g. cached [speaker, wired headset] with
                // scoTarget gives the wired headset. Other targets fall through to the
                // speakerphone check.
                val target = (lastDecision as? RouteDecision.Route)
                    ?.takeIf { !it.sco }
                    ?.target
                val selectedType = (target as? DeviceSelector.AnyOf)
                    ?.let { selector -> devices.firstOrNull { selector.types.contains(it.type()) } }
                    ?.type()

                // With no AnyOf match, the live speakerphone state decides; a failed read reports
                // the earpiece.
                selectedType
                    ?: if (runCatching { controller.isSpeakerphoneOn() }.getOrDefault(false)) {
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    } else {
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    }
            }
        }

        return deviceType
    }

    fun phase(): ScoMachine.Phase =
        machine.phase()

    fun port(): AudioPort =
        controller

    fun isBusy(): Boolean =
        machine.hasPending()

    data class Applied(
        val reachedController: Boolean,
        val speakerphoneWritten: Boolean
    )
}
