/*
 * Turns a requested AudioRoute, the current output device list and the proxy headset state into a
 * RouteDecision. A Route carries a DeviceSelector target, whether it goes over SCO, and the
 * speakerphone flag to write; a Reject carries a RouteFailure. canAutoRoute is also used on its
 * own by BtScoController to set the machine's plan.
 */
package com.dc.dcsdk.audio

import android.media.AudioDeviceInfo
import app.core.AudioDeviceEntry
import stream.AudioRoute
import stream.RouteFailure

internal object RouteSelector {
    sealed class RouteDecision {
        data class Route(
            val target: DeviceSelector,
            val sco: Boolean,
            val speakerphone: Boolean
        ) : RouteDecision()

        data class Reject(val failure: RouteFailure) : RouteDecision()
    }

    // Wired, USB and hearing-aid output types
    private val scoDeviceTypes = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID
    )

    /**
     * Entries with a non-positive id or type are ignored by selectRoute and never count as an SCO
     * device here.
     */
    private fun AudioDeviceEntry.usable(): Boolean =
        id() > 0 && type() > 0

    /**
     * The proxy headset wins even with an empty list; otherwise a usable Bluetooth SCO entry is
     * needed. For example, AUTO with proxyHeadset false and only an SCO entry of id 0 returns
     * false.
     */
    fun canAutoRoute(
        audioRoute: AudioRoute,
        devices: List<AudioDeviceEntry>,
        proxyHeadset: Boolean
    ): Boolean{
        if (audioRoute != AudioRoute.AUTO){
            return false
        }
        if (proxyHeadset){
            return true
        }
        if (devices.isEmpty()){
            return false
        }
        return devices.any {
            it.usable() && it.type() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }

    fun selectRoute(
        plan: AudioRoute,
        defaultSpeaker: Boolean,
        devices: List<AudioDeviceEntry>,
        proxyHeadset: Boolean,
        proxyCapable: Boolean
    ): RouteDecision{
        val usableDevices = devices.filter { it.usable() }
        val speaker = usableDevices.firstOrNull {
            it.type() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }
        val earpiece = usableDevices.firstOrNull {
            it.type() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
        val hasScoOutput = usableDevices.any {
            scoDeviceTypes.contains(it.type())
        }
        return when(plan){
            AudioRoute.AUTO->{
                // AUTO precedence: Bluetooth SCO when the machine is proxy-capable, then any
                // wired, USB or hearing-aid output, then speaker or earpiece. The Bluetooth route
                // uses sco true and speakerphone false.
                if (proxyCapable && canAutoRoute(plan, usableDevices, proxyHeadset)){
                    return RouteDecision.Route(fallbackTarget, true, false)
                }

                if (hasScoOutput){
                    return RouteDecision.Route(scoTarget, false, false)
                }

                // The preferred built-in falls back to the other one. For example, defaultSpeaker
                // true with only an earpiece listed routes to the earpiece, and speakerphone stays
                // false because it follows the chosen device type.
                val selectedTarget=if (defaultSpeaker) speaker else earpiece
                val route = selectedTarget ?: speaker ?: earpiece
                if (route != null){
                    RouteDecision.Route(
                        DeviceSelector.Exact(route),
                        false,
                        route.type() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    )
                }else{
                    RouteDecision.Reject(RouteFailure.DEVICE_UNAVAILABLE)
                }
            }
            AudioRoute.SPEAKER ->
                if (speaker != null) {
                    RouteDecision.Route(DeviceSelector.Exact(speaker), false, true)
                } else {
                    RouteDecision.Reject(RouteFailure.DEVICE_UNAVAILABLE)
                }

            // An earpiece request is UNSUPPORTED while a wired, USB or hearing-aid output is
            // present, even when an earpiece exists.
            AudioRoute.EARPIECE ->
                if (hasScoOutput) {
                    RouteDecision.Reject(RouteFailure.UNSUPPORTED)
                } else if (earpiece == null) {
                    RouteDecision.Reject(RouteFailure.DEVICE_UNAVAILABLE)
                } else {
                    RouteDecision.Route(DeviceSelector.Exact(earpiece), false, false)
                }
        }
    }
    private val fallbackTarget = DeviceSelector.AnyOf(
        setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    )

    private val scoTarget = DeviceSelector.AnyOf(scoDeviceTypes)
}
