package app.qoe

/**
 * One upload payload; events are carried untyped.
 */
internal data class QoeBatch(
    val schemaVersion: Int,
    val batchId: String,
    val platform: String,
    val appPackage: String,
    val appName: String,
    val appVersion: String,
    val sdkVersion: String,
    val installId: String,
    val sdkChannel: String,
    val sentTs: Long,
    val events: List<Any?>,
)
