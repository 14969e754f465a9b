/*
 * Converts between org.json trees and unmodifiable Kotlin maps and lists, in both directions.
 * Reading drops JSON nulls, non-finite numbers and unsupported values instead of failing, so
 * parsed maps and lists never hold null. Writing recurses through nested maps and lists and skips
 * null entries and non-String keys.
 */
package app.stream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * JSON ↔ Map conversion using org.json.
 */
internal object JsonMapper {

    fun toJsonString(map: Map<String, Any?>): String {
        if (map.isEmpty()) return "{}"
        return toJsonObject(map).toString()
    }

    fun toMap(obj: JSONObject?): Map<String, Any> {
        if (obj == null) return emptyMap()
        val map = LinkedHashMap<String, Any>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (!obj.isNull(key)) {
                val value = obj.opt(key)
                sanitize(value)?.let { map[key] = it }
            }
        }
        return Collections.unmodifiableMap(map)
    }

    fun sanitize(o: Any?): Any? = when (o) {
        null -> null
        JSONObject.NULL -> null
        is Boolean -> o
        is String -> o
        is Int -> o
        is Long -> o
        is Double -> if (o.isFinite()) o else null
        is Number -> {
            // Reached only by Number types other than Int, Long and Double, such as Float or
            // BigDecimal; these become a finite Double or are dropped.
            val longValue = o.toLongOrNull()
            if (longValue != null) longValue else o.toDouble().takeIf { it.isFinite() }
        }
        is JSONObject -> toMap(o)
        is JSONArray -> {
            // Null and unsupported elements are skipped, so later indices shift: [1, null, "a"]
            // becomes [1, "a"].
            val list = ArrayList<Any>(o.length())
            for (i in 0 until o.length()) {
                if (!o.isNull(i)) {
                    sanitize(o.opt(i))?.let(list::add)
                }
            }
            Collections.unmodifiableList(list)
        }
        else -> null
    }

    fun toJsonObject(map: Map<String, Any?>): JSONObject {
        val obj = JSONObject()
        for ((key, value) in map) {
            // A null value reaches put unchanged, and org.json then removes the key, so that key
            // is left out of the output.
            obj.put(key, toJsonValue(value))
        }
        return obj
    }

    /**
     * JSONObject.put rejects non-finite numbers with JSONException, which propagates to the
     * caller.
     */
    @Throws(JSONException::class)
    fun toJsonValue(o: Any?): Any? = when (o) {
        is Map<*, *> -> {
            val obj = JSONObject()
            for ((k, v) in o) {
                if (k is String && v != null) obj.put(k, toJsonValue(v))
            }
            obj
        }
        is List<*> -> {
            val arr = JSONArray()
            for (item in o) {
                if (item != null) arr.put(toJsonValue(item))
            }
            arr
        }
        else -> o
    }
}
