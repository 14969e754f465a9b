/*
 * Holds match details as fields, turns them into an insertion-ordered map with absent optionals
 * dropped, and hides every field behind a dash in toString.
 */
package app.install

internal data class ClipMatchResult(
    val mimes: List<String>,
    val items: Int,
    val result: String,
    val waitMs: Int?,
    val timedOut: Boolean?,
    val matchMode: String?,
    val clipTsMs: Long?,
    val markerState: String?,
    val markerTail: Int?,
    val tailLower: Boolean?,
    val markerItem: Int?,
    val htmlLen: Int?,
    val plainLen: Int?,
    val plainCls: String?,
    val cand13: Int?,
    val appState: String?,
) {
    /** Map view with absent optionals omitted. */
    fun toMap(): LinkedHashMap<String, Any?> {
        // The three required fields always lead the map; with every optional null the result has
        // exactly these three entries.
        val out = linkedMapOf<String, Any?>("mimes" to mimes, "items" to items, "result" to result)
        waitMs?.let { out["waitMs"] = it }
        timedOut?.let { out["timedOut"] = it }
        matchMode?.let { out["matchMode"] = it }
        // appState is inserted right after matchMode, not in declaration order, so moving this
        // line changes the map's key order.
        appState?.let { out["appState"] = it }
        clipTsMs?.let { out["clipTsMs"] = it }
        markerState?.let { out["markerState"] = it }
        markerTail?.let { out["markerTail"] = it }
        tailLower?.let { out["tailLower"] = it }
        markerItem?.let { out["markerItem"] = it }
        htmlLen?.let { out["htmlLen"] = it }
        plainLen?.let { out["plainLen"] = it }
        plainCls?.let { out["plainCls"] = it }
        cand13?.let { out["cand13"] = it }
        return out
    }

    override fun toString(): String = "-"
}
