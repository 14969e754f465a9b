package app.install

internal data class FetchOptions(
    val enabled: Boolean,
    val headers: Map<String, String>,
    val secure: Boolean,
    val endpoint: String,
    val policy: TokenClickPair?,
    val retryable: Boolean,
) {
    override fun toString(): String = "-"
}
