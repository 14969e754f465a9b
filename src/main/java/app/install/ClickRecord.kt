/*
 * Plain value of five fields whose toString returns only a dash.
 */
package app.install

internal data class ClickRecord(
    val eventId: String,
    val attempts: Int,
    val httpFailures: Int,
    val nextAttemptAtMillis: Long,
    val lastFailure: String,
) {
    override fun toString(): String = "-"
}
