/*
 * Holds the attribution result for one install: source, campaign fields, confidence, organic flag
 * and request details. toString prints only a dash, so printing it never shows any field.
 */
package app.install

data class AttributionInfo(
    val installId: String,
    val status: Int,
    val attempts: Int,
    val confidence: Float,
    val source: String,
    val campaign: String,
    val medium: String?,
    val term: String?,
    val content: String?,
    val appKey: String,
    val referrer: String?,
    val timestamp: Long,
    val isOrganic: Boolean,
    val userAgent: String?,
    val ip: String?,
    val pubId: String,
    val model: String,
    val signals: List<String>,
) {
    override fun toString(): String = "-"
}
