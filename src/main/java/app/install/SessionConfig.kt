package app.install

/**
 * Equality and hashing still use every field, token included, despite the hidden string form.
 */
data class SessionConfig(
    val id: String,
    val schemaVersion: Int,
    val deviceId: String?,
    val installationId: String?,
    val keyAlias: String,
    val appKey: String?,
    val serverUrl: String?,
    val createdAtMs: Long,
    val lastActiveMs: Long,
    val keyProbe: String?,
    val pendingSession: String?,
) {
    // Field values are kept out of the string form.
    override fun toString(): String = "-"
}
