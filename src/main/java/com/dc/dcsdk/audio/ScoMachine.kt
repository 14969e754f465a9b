package com.dc.dcsdk.audio

import app.core.Scheduler

/**
 * Bluetooth SCO for the AUTO route. While the plan asks for the headset, no phone call holds the
 * audio and a SCO headset is listed, SCO is started with the headset as communication device; it
 * counts as up once the port reports SCO on. Otherwise SCO is stopped. A start that is not
 * confirmed within [Timings.startTimeoutMs] is stopped and not tried again until reset or a new
 * plan.
 */
class ScoMachine(
    private val callbacks: Callbacks,
    private val scheduler: Scheduler,
    private val onChanged: () -> Unit,
    private val logger: (String) -> Unit,
    private val timings: Timings,
) {
    interface Callbacks {
        /** Whether a phone call holds the audio; null when it cannot be read. */
        fun isSessionActive(): Boolean?

        fun startSco(): Boolean

        fun stopSco()

        fun setCommunicationDevice(selectsHeadset: Boolean)

        fun clearCommunicationDevice()

        fun readSnapshot(): Snapshot
    }

    class Snapshot(val hasHeadset: Boolean, val scoOn: Boolean?, val mode: Int?)

    class Timings(val startTimeoutMs: Long = 4_000L)

    enum class Phase { IDLE, STARTING, ACTIVE }

    enum class BlockReason { NONE, START_FAILED, CALL_ACTIVE, NO_HEADSET }

    private var plan = false
    private var phase = Phase.IDLE
    private var startFailed = false
    private var startTimeout: AutoCloseable? = null

    fun setPlan(auto: Boolean, reason: String) {
        if (plan != auto) {
            plan = auto
            startFailed = false
            logger("plan auto=$auto reason=$reason")
        }
        refresh(false)
    }

    fun setOpened(callStateObserved: Boolean) {
        logger("port opened callStateObserved=$callStateObserved")
        refresh(false)
    }

    /** True while SCO is started or up, so the route may go to the headset. */
    fun proxyCapable(): Boolean = phase != Phase.IDLE

    fun phase(): Phase = phase

    fun hasPending(): Boolean = startTimeout != null

    fun hasHeadsetLease(): Boolean = phase == Phase.ACTIVE

    fun blockReason(): BlockReason = when {
        startFailed -> BlockReason.START_FAILED
        callbacks.isSessionActive() == true -> BlockReason.CALL_ACTIVE
        !callbacks.readSnapshot().hasHeadset -> BlockReason.NO_HEADSET
        else -> BlockReason.NONE
    }

    fun onBroadcast(action: String) = refresh(false)

    fun onPortState(callActive: Boolean) = refresh(false)

    fun onEvent(event: String) {
        logger("event $event")
        refresh(false)
    }

    fun reset() {
        startFailed = false
        refresh(true)
    }

    fun stop() {
        plan = false
        if (phase != Phase.IDLE) stopSco()
    }

    /** Starts, confirms or stops SCO as the plan and the current state ask; [force] logs the state. */
    fun refresh(force: Boolean) {
        val want = plan && blockReason() == BlockReason.NONE
        if (force) logger("refresh phase=$phase want=$want")
        when {
            want && phase == Phase.IDLE -> startSco()
            !want && phase != Phase.IDLE -> stopSco()
            phase == Phase.STARTING && callbacks.readSnapshot().scoOn == true -> {
                closeTimeout()
                phase = Phase.ACTIVE
                onChanged()
            }
        }
    }

    private fun startSco() {
        if (!callbacks.startSco()) {
            startFailed = true
            logger("SCO start failed")
            return
        }
        callbacks.setCommunicationDevice(true)
        phase = Phase.STARTING
        startTimeout = scheduler.postDelayed(timings.startTimeoutMs, ::onStartTimeout)
        onChanged()
    }

    private fun onStartTimeout() {
        startTimeout = null
        if (phase == Phase.STARTING) {
            logger("SCO not up within ${timings.startTimeoutMs} ms")
            startFailed = true
            stopSco()
        }
    }

    private fun stopSco() {
        closeTimeout()
        callbacks.clearCommunicationDevice()
        callbacks.stopSco()
        phase = Phase.IDLE
        onChanged()
    }

    private fun closeTimeout() {
        startTimeout?.close()
        startTimeout = null
    }
}

object SnapshotFactory {
    fun create(hasHeadset: Boolean, scoOn: Boolean?, mode: Int?): ScoMachine.Snapshot =
        ScoMachine.Snapshot(hasHeadset, scoOn, mode)
}
