/*
 * Keeps the first intent shaped like a wake link in pendingIntent: a view action, a host, and path
 * c/<payload> whose payload holds a valid token and a 32-hex id. Later calls return early while
 * one is held or once wakeHandled is true.
 */
package app.install

import android.content.Intent

internal object WakeIntentCapture {

    var pendingIntent: Intent? = null

    var wakeHandled: Boolean = false

    @Synchronized
    fun captureWakeIntent(intent: Intent?) {
        if (wakeHandled) return
        if (pendingIntent != null) return

        val uri = intent?.data ?: return

        // Intents relaunched from history are ignored, so an old link is not captured again.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return

        try {
            val path = uri.pathSegments

            if (intent.action != Intent.ACTION_VIEW) return
            val host = uri.host
            if (host.isNullOrEmpty()) return
            // For example /c/abc passes this check, while /c or /c/a/b do not.
            if (path == null || path.size != 2 || path[0] != "c") return
            val pair = IdUtils.parseWakePayload(path[1]) ?: return
            if (pair.first?.let { IdUtils.isValidToken(it) } != true) return
            if (pair.second?.let { IdUtils.isHex32(it) } != true) return

            pendingIntent = intent
        } catch (_: Exception) {
            return
        }
    }

}
