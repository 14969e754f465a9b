package app.install

internal data class ServerConfig(
    val sdkName: String = "installplus",
    val version: Int = 4,
    val serverUrl: String? = null,
    val appKey: String? = null,
    val startedAtMs: Long,
    val timeoutMs: Long,
) {
    /**
     * String output is always "-", so serverUrl and appKey are never printed.
     */
    override fun toString(): String = "-"
}
