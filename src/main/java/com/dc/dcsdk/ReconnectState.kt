/*
 * Reopen and Exhausted are data classes, so equal reasons make equal states.
 */
package com.dc.dcsdk

/** 重连流程的状态：空闲、带原因的重开、带原因的放弃。 */
internal sealed class ReconnectState {
    object Idle : ReconnectState()

    data class Reopen(val reason: String) : ReconnectState()

    data class Exhausted(val reason: String) : ReconnectState()
}
