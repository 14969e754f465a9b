/*
 * Looks in the primary clipboard clip for a code and reports a diagnostic ClipMatchResult through
 * a callback while returning a poll result. On API 31+ the clip description's MIME types are
 * prescreened first, so a clip with neither plain text nor HTML is rejected without its contents
 * being read. Otherwise the first item's HTML goes through extractCode, and then its trimmed plain
 * text is checked with ResultBuilder.isAlphaCode. The clip is loaded lazily once and shared by
 * every helper extension. Most outcomes pass through enrichResult, which adds marker, length and
 * classification fields for each item.
 */
package app.install

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build

internal object ClipboardReader {
    private val codeRegex = Regex(Regex.escape("") + "")
    private val tagMatcher = Regex("")
    private val codeMatcher = Regex("")

    /**
     * Returns TokenState with the code when one is found. Returns NoValue.INSTANCE when there is
     * no manager, when the prescreen rejects the clip, or when text without a code is seen on API
     * 29+. Returns null when the description is missing, when there is no clip, or when text
     * without a code is seen below API 29. onResult runs exactly once on every path except the
     * null-manager one, and hasFocus only picks between the "empty" and "no_focus" reasons.
     */
    fun readClipboardCode(cp: ClipboardManager?, onResult: (ClipMatchResult) -> Unit, hasFocus: () -> Boolean): PollResult? {
        if (cp == null) return NoValue.INSTANCE
        // Because this is lazy, primaryClip is read at most once, and only after the prescreen has
        // passed.
        val clip = lazy { cp.primaryClip }
        // On API 31+, prescreen: check if clipboard has text/plain or text/html before reading
        val types: List<String>
        val clipTs: Long?
        if (Build.VERSION.SDK_INT >= 31) {
            val desc = cp.describePrimaryClip()
            // A missing description means there is no clip to read, so the item count is reported
            // as -1.
            if (desc == null) { onResult(ResultBuilder.buildPayload(listOf(), -1, if (hasFocus()) "empty" else "no_focus")); return null }
            // These entries are the MIME types gathered by describePrimaryClip, and cursor holds
            // the description timestamp, or null when it is not positive.
            types = desc.items as List<String>
            clipTs = desc.cursor
            if (types.contains("text/plain") || types.contains("text/html")) {
                // ok, proceed
            } else {
                // The clip contents are never read here, so the item count stays -1 and
                // enrichResult receives no items.
                onResult(ResultBuilder.buildPayload(types, -1, "prescreen_reject").enrichResult(clipTs, null))
                return NoValue.INSTANCE
            }
        } else {
            types = listOf()
            clipTs = null
        }
        // HTML is tried before plain text, so a valid code in the HTML wins even when the text
        // holds something else.
        val html = clip.primaryHtml()
        val extracted = extractCode(html)
        if (extracted != null) {
            onResult(ResultBuilder.buildPayload(types, clip.itemCount(), "found").enrichResult(clipTs, clip.itemsOf()))
            return TokenState(extracted)
        }
        val cl = clip.primaryText()
        if (cl != null) {
            val len = clip.itemCount()
            val itemsInfo = clip.itemsOf()
            val trimmed = cl.trim()
            // Example: the text " AB12 " trims to "AB12", and if isAlphaCode accepts it, the match
            // mode is "trimmed" because the lengths are 6 and 4; a clip holding "AB12" exactly
            // gives "exact". The label carries the code and the value carries the mode.
            val isCodeFromText: LabelValue? = if (ResultBuilder.isAlphaCode(trimmed)) {
                LabelValue(trimmed, if (trimmed.length == cl.length) "exact" else "trimmed")
            } else null
            if (isCodeFromText != null) {
                onResult(ResultBuilder.buildPayload(types, len, "found").copy(matchMode = isCodeFromText.value).enrichResult(clipTs, itemsInfo))
                return TokenState(isCodeFromText.label)
            }
            // Text exists but not a valid code
            if (Build.VERSION.SDK_INT >= 29) {
                onResult(ResultBuilder.buildPayload(types, len, "no_code").enrichResult(clipTs, itemsInfo))
                return NoValue.INSTANCE
            }
            onResult(ResultBuilder.buildPayload(types, len, "no_code").enrichResult(clipTs, itemsInfo))
            return null
        }
        // Empty clipboard
        val reason = when {
            Build.VERSION.SDK_INT < 29 -> "no_code"
            !hasFocus() -> "no_focus"
            else -> "empty"
        }
        onResult(ResultBuilder.buildPayload(types, -1, reason))
        return null
    }

    /**
     * When items is null, because the clip was never read, only the timestamp handling applies.
     * markerState is "marker" if any item's HTML contains the marker, "no_marker" if some item has
     * HTML, and otherwise "no_html". The plain-text class covers only the first item, as "none",
     * "blank", "code", "url" or "text".
     */
    private fun ClipMatchResult.enrichResult(clipTs: Long?, items: List<StringPair>?): ClipMatchResult {
        var r = copy(clipTsMs = clipTs)
        if (items != null) {
            val first = items.firstOrNull()
            val markerIdx = items.indexOfFirst { it.second?.contains("", ignoreCase = true) == true }
            val mState = if (markerIdx >= 0) "marker" else if (items.any { it.second != null }) "no_marker" else "no_html"
            var tailLen: Int? = null
            var hasLower: Boolean? = null
            if (markerIdx >= 0) {
                val h = items[markerIdx].second!!
                // The tail starts a fixed 7 characters after the marker's start and stops at the
                // first character that is not an ASCII letter or digit. For example, "aB3-x" gives
                // a tail length of 3 and hasLower true, and the length is capped at 20.
                val tail = h.substring(h.indexOf("", ignoreCase = true) + 7)
                    .takeWhile { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
                tailLen = minOf(tail.length, 20)
                hasLower = tail.any { it in 'a'..'z' }
            }
            val text = first?.first
            val trimmedText = text?.trim()
            val plainKind = when {
                text == null -> "none"
                trimmedText.isNullOrEmpty() -> "blank"
                codeMatcher.matches(trimmedText) -> "code"
                !trimmedText.startsWith("http://", ignoreCase = true) && !trimmedText.startsWith("https://", ignoreCase = true) -> "text"
                else -> "url"
            }
            // Both lengths are capped at 4096 and stay null when the first item has no HTML or no
            // text.
            val htmlLen = first?.second?.let { minOf(it.length, 4096) }
            val plainLen = text?.let { minOf(it.length, 4096) }
            // take(2) stops the search after two matches, so this count is only ever 0, 1 or 2.
            val tagCount = if (text != null) minOf(tagMatcher.findAll(text).take(2).count(), 2) else 0
            r = r.copy(
                markerState = mState, markerTail = tailLen, tailLower = hasLower, markerItem = markerIdx,
                htmlLen = htmlLen, plainLen = plainLen, plainCls = plainKind, cand13 = tagCount,
            )
        }
        // The clip timestamp is only kept for matches or marked clips.
        if (r.result != "found" && r.markerState != "marker") {
            return r.copy(clipTsMs = null)
        }
        return r
    }

    private fun ClipboardManager.describePrimaryClip(): ListCursor? {
        val desc = primaryClipDescription ?: return null
        // A timestamp of zero or less becomes null rather than being reported.
        val ts = if (desc.timestamp > 0) desc.timestamp else null
        val items = ArrayList<String>(desc.mimeTypeCount)
        for (i in 0 until desc.mimeTypeCount) items.add(desc.getMimeType(i))
        return ListCursor(items, ts)
    }

    private fun ClipData.itemText(i: Int): String? = getItemAt(i).text?.toString()

    private fun ClipData.itemHtml(i: Int): String? = getItemAt(i).htmlText

    /**
     * Returns the first captured group only when ResultBuilder.isValidCode accepts it; null HTML
     * or no match gives null.
     */
    fun extractCode(html: String?): String? {
        if (html == null) return null
        val t = codeRegex.find(html)?.groupValues?.get(1)
        return if (t != null && ResultBuilder.isValidCode(t)) t else null
    }

    // A present clip whose first item has no text yields an empty string.
    private fun Lazy<ClipData?>.primaryText(): String? {
        val c = value ?: return null
        // Only a missing clip gives null; a clip with zero items also yields "", so it falls into
        // the text branch.
        return (if (c.itemCount >= 1) c.itemText(0) else null) ?: ""
    }

    private fun Lazy<ClipData?>.primaryHtml(): String? {
        val c = value ?: return null
        return if (c.itemCount >= 1) c.itemHtml(0) else null
    }

    /**
     * -1 marks a missing clip, the same value the payloads use when the clip was not read.
     */
    private fun Lazy<ClipData?>.itemCount(): Int = value?.itemCount ?: -1

    private fun Lazy<ClipData?>.itemsOf(): List<StringPair>? {
        val c = value ?: return null
        // Builds one (text, HTML) pair per item in clip order, and either part may be null.
        return (0 until c.itemCount).map { StringPair(c.getItemAt(it).text?.toString(), c.getItemAt(it).htmlText) }
    }
}
