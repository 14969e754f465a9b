/*
 * Carries a normalized hex key string and an error when validation fails.
 */
package app.stream

data class XorKeyHexValidation(
    val normalizedHex: String,
    val error: DCPlayerError? = null,
)
