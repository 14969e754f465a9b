package com.dc.dcsdk.audio

import app.core.AudioDeviceEntry

/** Selects an output device either as an exact [AudioDeviceEntry] or by any of a set of device types. */
internal sealed class DeviceSelector {
    /**
     * Data classes, so two selectors compare equal when their device or type set is equal.
     */
    data class Exact(val device: AudioDeviceEntry) : DeviceSelector()
    data class AnyOf(val types: Set<Int>) : DeviceSelector()
}
