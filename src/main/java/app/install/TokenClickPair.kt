package app.install

internal data class TokenClickPair(val token: String, val clickId: String) {
    /**
     * String output is always "-", hiding both the token and the click id.
     */
    override fun toString(): String = "-"
}
