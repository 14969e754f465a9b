package app.install

/** Result of [DeepLinkParser.parseOpenLink]: [OpenTokenDenied] or [OpenTokenGranted]. */
interface OpenTokenResult

data class OpenTokenGranted(val map: Map<String, String>) : OpenTokenResult {
    override fun toString(): String = "-"
}
