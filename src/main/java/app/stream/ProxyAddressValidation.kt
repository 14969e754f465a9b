package app.stream

/**
 * Pairs a proxy address with its validation error, or null for none.
 */
internal data class ProxyAddressValidation(
    val address: String,
    val error: DCPlayerError?,
)
