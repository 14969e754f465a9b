/*
 * Holds a set of attribution fields as an immutable value; toString returns only a dash, so string
 * output shows no field.
 */
package app.install

internal data class AttributionRecord(
    val schemaVersion: Int,
    val installId: String,
    val deviceId: String,
    val appKey: String,
    val referrer: String?,
    val staticChannelDisclosureToken: String?,
    val installReferrer: AttributionInfo?,
    val sdkVersion: String?,
    val oaid: ClipMatchResult?,
) {
    override fun toString(): String = "-"
}
