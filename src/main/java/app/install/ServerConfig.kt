package app.install

internal data class ServerConfig(
    val id: String = "installplus",
    val schemaVersion: Int = 4,
    val snapshotJson: String? = null,
    val terminalJson: String? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
) {
    /**
     * String output is always "-", so the encrypted columns are never printed.
     */
    override fun toString(): String = "-"
}
