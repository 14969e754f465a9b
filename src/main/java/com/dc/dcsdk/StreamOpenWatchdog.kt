/*
 * Runs a timeout state machine around opening a stream. An open attempt first waits for the kernel
 * open result and then for a first frame, and a reopen phase waits longer for a frame before
 * giving up. Callers drive it with explicit millisecond timestamps. checkTimeout subtracts elapsed
 * time from a per-phase budget, skips frozen intervals, and returns a reopen or exhausted verdict.
 * cancel and setExhausted stop all further decisions until reset clears every field.
 */
package com.dc.dcsdk

import stream.FailureKind
import stream.ReopenState

internal class StreamOpenWatchdog(
    private val openTimeoutMs: Long = 6000L,
    private val frameTimeoutMs: Long = 4000L,
    private val reopenTimeoutMs: Long = 15000L,
) {
    /**
     * Records whether an open was ever begun; beginOpen uses it to report only the first start as
     * true.
     */
    private var started: Boolean = false
    var exhausted: Boolean = false
        private set
    var cancelled: Boolean = false
        private set
    var state: ReopenState = ReopenState.IDLE
        private set
    private var remainingMs: Long = 0L
    /**
     * This is null while no phase is being timed, so the next checkTimeout only sets a baseline
     * and charges no time.
     */
    private var lastTickMs: Long? = null

    fun beginOpen(nowMs: Long): Boolean {
        if (cancelled || exhausted) {
            return false
        }
        val firstStart = !started
        started = true
        // A second beginOpen while a phase is active does not restart that phase's budget.
        if (state != ReopenState.IDLE) {
            return false
        }
        setState(ReopenState.AWAIT_KERNEL_OPEN, openTimeoutMs, nowMs)
        return firstStart
    }

    fun onKernelOpenResult(ok: Boolean, nowMs: Long): ReconnectState {
        if (cancelled || exhausted) {
            return ReconnectState.Idle
        }
        started = true
        return when (state) {
            ReopenState.IDLE,
            ReopenState.AWAIT_KERNEL_OPEN,
            ReopenState.AWAIT_KERNEL_FRAME,
            -> {
                if (ok) {
                    setState(ReopenState.AWAIT_KERNEL_FRAME, frameTimeoutMs, nowMs)
                    ReconnectState.Idle
                } else {
                    // A failed open asks for a reopen but leaves the state and the budget
                    // untouched.
                    ReconnectState.Reopen("kernel_open_failed")
                }
            }

            ReopenState.AWAIT_REOPEN_FRAME,
            ReopenState.SUCCEEDED,
            ReopenState.EXHAUSTED,
            -> ReconnectState.Idle
        }
    }

    fun markSucceeded(): Boolean {
        if (!isPending()) {
            return false
        }
        // Marking success stops timing, and remainingBudgetMs then reports 0.
        state = ReopenState.SUCCEEDED
        lastTickMs = null
        return true
    }

    fun awaitReopen(nowMs: Long) {
        if (cancelled || exhausted) {
            return
        }
        when (state) {
            ReopenState.AWAIT_REOPEN_FRAME,
            ReopenState.SUCCEEDED,
            ReopenState.EXHAUSTED,
            -> return

            else -> Unit
        }
        setState(ReopenState.AWAIT_REOPEN_FRAME, reopenTimeoutMs, nowMs)
    }

    fun remainingBudgetMs(): Long {
        if (!isPending()) {
            return 0L
        }
        return remainingMs.coerceAtLeast(0L)
    }

    fun cancel() {
        cancelled = true
        lastTickMs = null
    }

    fun reset() {
        state = ReopenState.IDLE
        cancelled = false
        exhausted = false
        started = false
        remainingMs = 0L
        lastTickMs = null
    }

    fun checkTimeout(nowMs: Long, frozen: Boolean): ReconnectState {
        if (!isPending()) {
            return ReconnectState.Idle
        }
        val prevTick = lastTickMs
        lastTickMs = nowMs
        // With a budget of 4000 set at 1000, a tick at 2500 leaves 2500; a tick with a clock that
        // went backward, or a frozen tick, charges nothing.
        if (prevTick != null && !frozen && nowMs > prevTick) {
            remainingMs -= (nowMs - prevTick)
        }
        if (remainingMs > 0L) {
            return ReconnectState.Idle
        }
        // The kernel phases keep their state after timing out, so later ticks report the same
        // reopen again; only the reopen phase moves to EXHAUSTED.
        return when (state) {
            ReopenState.AWAIT_KERNEL_OPEN -> ReconnectState.Reopen("kernel_open_timeout")
            ReopenState.AWAIT_KERNEL_FRAME -> ReconnectState.Reopen("kernel_frame_timeout")
            ReopenState.AWAIT_REOPEN_FRAME -> {
                state = ReopenState.EXHAUSTED
                lastTickMs = null
                ReconnectState.Exhausted("reopen_frame_timeout")
            }

            else -> ReconnectState.Idle
        }
    }

    /**
     * A failure during a pending phase counts as a remedy failure; otherwise runtime policy
     * decides.
     */
    fun decideRecovery(): FailureKind {
        if (cancelled || exhausted) {
            return FailureKind.IGNORE
        }
        return if (isPending()) {
            FailureKind.REMEDY_FAILURE
        } else {
            FailureKind.RUNTIME_POLICY
        }
    }

    private fun setState(
        newState: ReopenState,
        timeoutMs: Long,
        nowMs: Long,
    ) {
        state = newState
        remainingMs = timeoutMs
        lastTickMs = nowMs
    }

    fun setExhausted() {
        exhausted = true
        state = ReopenState.EXHAUSTED
        lastTickMs = null
    }

    private fun isPending(): Boolean {
        return !cancelled && !exhausted && state in PENDING_STATES
    }

    private companion object {
        val PENDING_STATES = setOf(
            ReopenState.AWAIT_KERNEL_OPEN,
            ReopenState.AWAIT_KERNEL_FRAME,
            ReopenState.AWAIT_REOPEN_FRAME,
        )
    }
}
