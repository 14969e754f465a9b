/*
 * Holds a scope, token and optional expiry; toString reveals no field.
 */
package app.install

data class ScopedKey(
    val scope: String,
    val token: String,
    val expiresAt: Long?,
) {
    override fun toString(): String = "-"
}
