/*
 * Round-trips a crash incident through a flat JSON string.
 */
package app.diagnostics

import org.json.JSONObject

data class CrashIncident(val type: String, val timestampMs: Long, val file: String, val recordedAtMs: Long) {
    fun toJson(): String = JSONObject()
        .put("type", type).put("ts", timestampMs)
        .put("file", file).put("recordedAt", recordedAtMs)
        .toString()

    companion object {
        // Yields null rather than throwing on malformed JSON or a missing or mistyped key.
        fun fromJson(s: String): CrashIncident? = runCatching {
            val j = JSONObject(s)
            CrashIncident(j.getString("type"), j.getLong("ts"), j.getString("file"), j.getLong("recordedAt"))
        }.getOrNull()
    }
}
