/*
 * A PollResult carrying one string value; toString prints only a dash.
 */
package app.install

internal data class TokenState(val value: String) : PollResult() {
    override fun toString(): String = "-"
}
