/*
 * Runs callbacks on the main thread through one shared Handler bound to the main Looper. A
 * callback runs directly, is posted, or is posted after a delay.
 */
package app.install

import android.os.Handler
import android.os.Looper

internal object MainThread {
    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun postOnMainDelayed(delayMs: Long, action: () -> Unit) {
        handler.postDelayed({ invokeCallback(action) }, delayMs)
    }

    private fun invokeCallback(action: () -> Unit) {
        action()
    }

    @JvmStatic
    fun runOnMainThread(action: () -> Unit) {
        // On the main thread the action runs synchronously before this returns. From any other
        // thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            handler.post { invokeDeferred(action) }
        }
    }

    private fun invokeDeferred(action: () -> Unit) {
        action()
    }
}
