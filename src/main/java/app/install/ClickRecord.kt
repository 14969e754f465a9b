package app.install

internal data class ClickRecord(
    val name: String,
    val status: Int,
    val attempts: Int,
    val timestampMs: Long,
    val value: String,
) {
    /**
     * Field values never appear in string output; it always prints "-".
     */
    override fun toString(): String = "-"
}
