/*
 * Holds a label and its value; toString prints only a dash.
 */
package app.install

internal data class LabelValue(val label: String, val value: String) {
    override fun toString(): String = "-"
}
