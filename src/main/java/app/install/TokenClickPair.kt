/*
 * Pairs an envelope with a registration token; toString prints only a dash.
 */
package app.install

internal data class TokenClickPair(val envelope: String, val registrationToken: String) {
    override fun toString(): String = "-"
}
