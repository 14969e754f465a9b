package app.qoe

/**
 * One upload payload: the queued records and the batch header.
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
    val events: List<QoeQueuedRecord>,
)
