package app.install

/**
 * Equality and hashing still use every field, token included, despite the hidden string form.
 */
data class SessionConfig(
    val appId: String,
    val versionCode: Int,
    val referrer: String?,
    val installSource: String?,
    val token: String,
    val packageName: String?,
    val campaign: String?,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val serverUrl: String?,
    val userAgent: String?,
) {
    // Field values are kept out of the string form.
    override fun toString(): String = "-"
}
