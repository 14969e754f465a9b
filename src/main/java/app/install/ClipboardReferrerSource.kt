package app.install

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
import android.view.View

// Reads a referrer code from the clipboard and records how the read went as a session.
internal class ClipboardReferrerSource(
    context: Context,
    private val link: ActivityLaunchTracker?,
    private val timeoutMillis: Long,
) : Transport {
    private val clipboardHolder = ClipboardAccess(context)
    @Volatile private var latest: ClipMatchResult? = null

    init { clipboardHolder.scheduleResolve() }

    override fun getLabel(): String? {
        val probe = link
        var readSession: ClipMatchResult? = null
        val clip = if (probe != null) waitForTokenLink(probe, timeoutMillis) else null
        val resumed = probe?.resumed ?: false

        var code: String? = null
        val sdk = Build.VERSION.SDK_INT
        when (clip) {
            is TokenState -> code = clip.value
            NoValue.INSTANCE -> code = null
            null -> {
                code = readTextSafely(probe) { readSession = it }
                // On Android 29+ a null read without window focus is taken as a denial for lack of focus.
                if (code == null && sdk >= 29 && !hasFocusSafely(probe) && (resumed || !focusSupported())) {
                    throw DegradedUnavailableException("clipboard is unreadable without window focus", null)
                }
            }
        }

        var session: ClipMatchResult = readSession ?: probe?.session
            ?: ResultBuilder.buildPayload(emptyList(), -1, if (sdk >= 29) "no_focus" else "not_read")
        session = session.copy(
            appState = DeviceInfo.importance()?.let {
                if (it <= 100) "active" else if (it <= 200) "inactive" else "background"
            }
        )
        if (probe != null) {
            val waitedMs = probe.elapsedSinceStart()
            val timedOutFlag = probe.attempted
            session = session.copy(waitMs = waitedMs.coerceIn(0L, 60_000L).toInt(), timedOut = timedOutFlag)
        }
        latest = session
        return code
    }

    override fun getSession(): ClipMatchResult? = latest

    /**
     * Clears the clipboard when it still holds [code]: as the code found in the first
     * item's HTML or, if [html] is set, as the first item's trimmed plain text when that
     * is a valid code. Below API 28 the clip is overwritten with an empty one instead.
     * Clipboard failures are ignored.
     */
    override fun send(code: String, html: Boolean) {
        val cb = clipboardHolder.resolveManager() ?: return
        try {
            val sdk = Build.VERSION.SDK_INT
            // On API 31+ the clip is only read when it is described as plain text or HTML.
            if (sdk >= 31) {
                val desc = cb.primaryClipDescription ?: return
                val plain = desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                val hasHtml = desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
                if (!plain && !hasHtml) return
            }
            val clip = cb.primaryClip
            if (clip != null) {
                val text = if (clip.getItemCount() >= 1) clip.rawItemText(0) else null
                val htmlText = if (clip.getItemCount() >= 1) clip.rawItemHtml(0) else null
                val htmlCode = ClipboardReader.extractCode(htmlText)
                val exactTextMatch = html && text?.trim() == code && ResultBuilder.isValidCode(code)
                if (htmlCode != code && !exactTextMatch) return
                if (sdk >= 28) cb.clearPrimaryClip()
                else cb.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        } catch (_: Exception) { /* best-effort: a clipboard failure must never break the flow */ }
    }

    private fun readTextSafely(probe: ActivityLaunchTracker?, onSession: (ClipMatchResult) -> Unit): String? = try {
        (ClipboardReader.readClipboardCode(
            clipboardHolder.resolveManager(),
            onSession,
            { hasFocusSafely(probe) }
        ) as? TokenState)?.value
    } catch (e: SdkException) { throw e } catch (e: RuntimeException) { null }

    private fun waitForTokenLink(s: ActivityLaunchTracker, maxWaitMs: Long): PollResult? = s.resolve(maxWaitMs)

    private fun hasFocusSafely(s: ActivityLaunchTracker?): Boolean = try {
        windowFocus(s) ?: false
    } catch (e: RuntimeException) {
        false
    }

    private fun focusSupported(): Boolean {
        return DeviceInfo.isAppForeground()
    }

    private fun windowFocus(s: ActivityLaunchTracker?): Boolean? {
        val root = s?.windowRef?.ref?.get() as View? ?: return null
        return root.hasWindowFocus()
    }

    internal companion object {
        private fun ClipData.rawItemText(index: Int): String? =
            getItemAt(index).text?.toString()

        private fun ClipData.rawItemHtml(index: Int): String? =
            getItemAt(index).htmlText
    }
}
