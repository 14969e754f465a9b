/*
 * Three bind outcomes; only Bound carries data, so a when over them needs no else.
 */
package com.dc.dcsdk

/** 一次绑定的结果；Bound 携带对端回复。 */
internal sealed class BindState {
    data class Bound(val reply: PlayerManager.Link) : BindState()
    object Unbound : BindState()
    object Released : BindState()
}
