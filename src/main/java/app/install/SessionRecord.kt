/*
 * Holds one session event's key, token and timestamps, and toString prints only "-", keeping those
 * values out of string output.
 */
package app.install

data class SessionRecord(
    val eventName: String,
    val appKey: String,
    val firstSeenMillis: Long?,
    val deviceToken: String,
    val lastSeenMillis: Long?,
    val sequence: Long,
    val createdMillis: Long,
) {
    override fun toString(): String = "-"
}
