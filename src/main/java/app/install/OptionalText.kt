/*
 * Wraps one optional string, null by default; toString prints a dash.
 */
package app.install

data class OptionalText(val value: String? = null) {
    override fun toString(): String = "-"
}
