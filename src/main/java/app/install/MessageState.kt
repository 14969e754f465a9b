/*
 * An Outcome carrying one message string; toString hides it behind a dash.
 */
package app.install

internal data class MessageState(
    val message: String,
) : Outcome() {
    override fun toString(): String = "-"
}
