/*
 * Cancels the wrapped OkHttp call when the awaiting coroutine is cancelled.
 */
package com.dc.dcsdk

import okhttp3.Call

internal class CancelCallHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
