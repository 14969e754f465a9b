/*
 * Holds two optional names; toString prints only a dash.
 */
package app.install

internal data class NamePair(val first: String?, val second: String?) {
    override fun toString(): String = "-"
}
