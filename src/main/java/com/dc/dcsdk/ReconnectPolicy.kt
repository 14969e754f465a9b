/*
 * State machine over control slots 0 and 1: nextAction proposes Action.None or a Control opening
 * or closing a slot, and the caller passes that action and the HTTP status to onResponse, whose
 * flag updates steer the next call. Null means nothing to send; live, finished and lastResult are
 * only set from outside.
 */
package com.dc.dcsdk

/**
 * 根据当前状态与 HTTP 回执，由 `nextAction()` 决定下一步发送什么控制的纯状态机。
 */
internal class ReconnectPolicy {
    var live = false
    var finished = false
    var lastResult: Boolean? = null
    var rejected = false
    var failed = false
    var exhausted = false
    var acknowledged = false
    /** 本地快照，在每次成功（2xx）的控制回执后更新。 */
    var primarySlotOpen = true
    var partnerOpen = false
    var primaryIdle = false
    var partnerIdle = false

    fun onResponse(
        action: Action,
        status: Int,
    ) {
        when (status) {
            // Here None or a slot-1 control sets rejected and exhausted, blocking reopening and
            // the final slot-1 close; other actions set failed, which stops nextAction. Other
            // non-2xx statuses change nothing.
            400, 409 ->
                if (action == Action.None || (action is Action.Control && action.slot == 1)) {
                    rejected = true
                    exhausted = true
                } else {
                    failed = true
                }
            in 200..299 ->
                when (action) {
                    Action.None -> acknowledged = true
                    is Action.Control -> {
                        when (action.slot) {
                            0 -> {
                                primarySlotOpen = action.active
                                primaryIdle = !action.active
                            }
                            else -> {
                                partnerOpen = action.active
                                partnerIdle = !action.active
                            }
                        }
                        // Activating with a partner closes that partner locally: a 2xx for
                        // Control(1, true, 0) leaves partnerOpen true and primarySlotOpen false.
                        if (action.active && action.partner == 0) primarySlotOpen = false
                        if (action.active && action.partner == 1) partnerOpen = false
                    }
                }
        }
    }

    fun nextAction(): Action? {
        if (failed) return null
        if (finished) {
            if (!primaryIdle) return Action.Control(0, false)
            // Slot 1 is closed only after slot 0 is idle, an acknowledgement arrived, and nothing
            // was exhausted.
            if (!acknowledged || partnerIdle || exhausted) return null
            return Action.Control(1, false)
        }
        // While a slot is open, reopening first sends None until acknowledged, then moves to slot
        // 1 taking over slot 0.
        val producerReopen = live && !rejected && lastResult != false
        if (primarySlotOpen || partnerOpen) {
            return if (producerReopen) {
                when {
                    !acknowledged -> Action.None
                    !partnerOpen -> Action.Control(1, true, 0)
                    else -> null
                }
            } else if (!primarySlotOpen) Action.Control(0, true, 1) else null
        }
        // With no slot open, reopening needs lastResult exactly true; null falls back to opening
        // slot 0.
        return if (producerReopen && lastResult == true) {
            when {
                !acknowledged -> Action.None
                else -> Action.Control(1, true, 0)
            }
        } else {
            Action.Control(0, true)
        }
    }

    sealed class Action {
        object None : Action()

        /**
         * partner -1 means no slot is taken over.
         */
        data class Control(val slot: Int, val active: Boolean, val partner: Int = -1) : Action()
    }
}
