/*
 * Typed readers over a loosely typed config map. Each returns null for a missing key. For a value
 * of the wrong type or range, each logs a warning through invalidField and also returns null, so
 * callers treat bad fields as absent instead of failing. Numbers are accepted across Int, Long and
 * Double where the value fits.
 */
package app.stream

import java.util.Collections

private val WHITESPACE = "\\s+".toRegex()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.parseString(key: String): String? =
    when (val v = this[key]) {
        null -> null
        is String -> v
        else -> invalidField(key, v)
    }

internal fun Map<String, Any?>.parseInt(key: String): Int? =
    when (val v = this[key]) {
        null -> null
        else -> {
            val l = v.toLongOrNull()
            // Any whole Int, Long or Double value within Int range fits: 3.0 gives 3, while 2.5 or
            // 3000000000 are logged and treated as absent.
            if (l != null && l in Int.MIN_VALUE..Int.MAX_VALUE) l.toInt() else invalidField(key, v)
        }
    }

/**
 * The upper bound is strict because Long.MAX_VALUE converts to the Double 2^63, which a Long
 * cannot hold.
 */
internal fun Any.toLongOrNull(): Long? =
    when (this) {
        is Int -> toLong()
        is Long -> this
        is Double -> if (isFinite() && this == kotlin.math.floor(this) && this >= Long.MIN_VALUE && this < Long.MAX_VALUE) this.toLong() else null
        else -> null
    }

internal fun Map<String, Any?>.parseLong(key: String): Long? =
    when (val v = this[key]) {
        null -> null
        else -> v.toLongOrNull() ?: invalidField(key, v)
    }

internal fun Map<String, Any?>.parseDouble(key: String): Double? =
    when (val v = this[key]) {
        null -> null
        is Int -> v.toDouble()
        is Long -> v.toDouble()
        is Double -> if (v.isFinite()) v else invalidField(key, v)
        else -> invalidField(key, v)
    }

internal fun Map<String, Any?>.parseBoolean(key: String): Boolean? =
    when (val v = this[key]) {
        null -> null
        is Boolean -> v
        else -> invalidField(key, v)
    }

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.parseStringList(key: String): List<String>? {
    val value = this[key] ?: return null
    val list = value as? List<Any> ?: return invalidField(key, value)
    // The return inside the map lambda exits parseStringList, so one non-String element voids the
    // whole list: ["a", 1] gives null.
    val strings = list.map { element ->
        element as? String ?: return invalidField(key, value)
    }
    return Collections.unmodifiableList(strings)
}

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.parseMap(key: String): Map<String, Any?>? =
    when (val v = this[key]) {
        // Only the Map type of the value is checked; the keys are assumed to be String and are not
        // verified.
        null -> null
        is Map<*, *> -> v as Map<String, Any?>
        else -> invalidField(key, v)
    }

/** Logs a field of unexpected type or range and returns null so that it is treated as absent. */
internal fun <T> invalidField(key: String, value: Any): T? {
    val typeName = value.javaClass.simpleName
    // Whitespace is collapsed and the text cut at 128 characters, so one bad value yields a single
    // short log line.
    val truncatedValue = value.toString()
        .replace(WHITESPACE, " ")
        .let { if (it.length > 128) it.take(128) + "...(truncated)" else it }
    Logger.warn("SDKConfig", "config field $key has unexpected type/range $typeName($truncatedValue), treated as absent")
    return null
}
