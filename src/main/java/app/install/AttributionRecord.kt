package app.install

internal data class AttributionRecord(
    val version: Int,
    val installId: String,
    val appKey: String,
    val bundleId: String,
    val referrer: String?,
    val campaign: String?,
    val clickMeta: AttributionInfo?,
    val source: String?,
    val matchInfo: ClipMatchResult?,
) {
    /**
     * String output is always "-", hiding the ids, the referrer and the match details.
     */
    override fun toString(): String = "-"
}
