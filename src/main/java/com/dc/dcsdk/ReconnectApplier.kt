package com.dc.dcsdk

/**
 * Applies [plan] only if no newer reconnect generation has started since.
 */
internal suspend fun RtmpPlayer.reconnectApplier(generation: Long, plan: RtmpPlayer.ReconnectPlan) {
    // A plan from an older generation is dropped, so a stale reconnect cannot overwrite a newer
    // one.
    if (generation == currentReconnectGeneration.get()) {
        applyReconnectPlan(plan)
    }
}
