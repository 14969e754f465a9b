/*
 * Wraps a token string, and toString returns a dash instead of the value.
 */
package app.install

internal data class TokenHolder(val value: String) {
    override fun toString(): String = "-"
}
