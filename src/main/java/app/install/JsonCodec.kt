/*
 * Converts between JSON text and Kotlin values: parse requires JsonParser to consume the whole
 * input, and writeValue appends a value to a StringBuilder by recursing through maps and
 * iterables.
 */
package app.install

import java.io.Serializable

/** JSON for the SDK: [parse] runs [JsonParser] over the whole text, [writeValue] writes maps, lists and scalars. */
internal object JsonCodec {
    /** Malformed, truncated or trailing input raises IllegalArgumentException. */
    @JvmStatic
    fun parse(text: String): Serializable? {
        val parser = JsonParser(text)
        val value = try {
            // Whitespace after the value is skipped so trailing spaces pass; reading past the end
            // surfaces as IndexOutOfBoundsException and is rethrown as IllegalArgumentException.
            parser.parseValue().also { parser.skipWhitespace() }
        } catch (e: IndexOutOfBoundsException) {
            throw IllegalArgumentException("truncated JSON", e)
        }
        // For "{} x" the value ends at position 3 of 4, so parsing fails with trailing data at 3.
        require(parser.pos == text.length) { "trailing data at ${parser.pos}" }
        return value
    }

    @JvmStatic
    fun writeValue(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value)
            is Number -> out.append(value.toDouble().also { require(it.isFinite()) { "non-finite number" } })
            is Map<*, *> -> {
                out.append('{')
                // Keys go through toString, so key 1 becomes "1" and a null key "null"; order
                // follows the map's iteration.
                value.entries.forEachIndexed { i, (key, item) ->
                    if (i > 0) out.append(',')
                    writeString(key.toString(), out)
                    out.append(':')
                    writeValue(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    writeValue(item, out)
                }
                out.append(']')
            }
            else -> writeString(value.toString(), out)
        }
    }

    private fun writeString(text: String, out: StringBuilder) {
        out.append('"')
        for (ch in text) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (ch < ' ') out.append(String.format("\\u%04x", ch.code)) else out.append(ch)
            }
        }
        out.append('"')
    }
}
