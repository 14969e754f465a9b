/*
 * Pairs an event record with a scoped key as an Outcome; toString prints a dash.
 */
package app.install

internal data class ActionWithRequest(val source: EventRecord, val target: ScopedKey) : Outcome() {
    override fun toString(): String = "-"
}
