/*
 * Bundles the match outcome, parameters, reinstall, share and retry details for a fetch, and
 * toString prints only a dash.
 */
package app.install

internal data class FetchOptions(
    val matched: Boolean,
    val params: Map<String, String>,
    val isReinstall: Boolean,
    val shareId: String?,
    val registerAttempt: TokenClickPair?,
    val retryable: Boolean,
) {
    override fun toString(): String = "-"
}
