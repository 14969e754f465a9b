package com.dc.dcsdk.audio

import app.core.AudioDeviceEntry

/** The platform's audio routing: mode, output devices, speakerphone and Bluetooth SCO. */
interface AudioPort {
    /** Callbacks of a started port, all delivered on the port's handler. */
    interface AudioPortListener {
        fun onHeadsetChanged()

        fun onDevicesChanged()

        fun onLog(message: String)

        /** Whether a phone call holds the audio. */
        fun onActiveChanged(active: Boolean)
    }

    /** Whether the call-state listener was registered; without it the mode has to be polled. */
    data class StartResult(val modeListenerRegistered: Boolean)

    fun getMode2(): Int

    fun setMode(mode: Int)

    fun getOutputDevices(): List<AudioDeviceEntry>

    fun isScoAvailableOffCall(): Boolean

    fun getScoState(): Int?

    fun isSpeakerphoneOn(): Boolean

    fun isHeadsetConnected(): Boolean?

    fun isHeadsetAudioConnected(): Boolean?

    fun setSpeakerphoneOn(on: Boolean)

    fun startSco()

    fun stopSco()

    fun setScoOn(on: Boolean)

    fun start(listener: AudioPortListener): StartResult

    fun close()
}
