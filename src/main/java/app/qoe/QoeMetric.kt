package app.qoe

/** Reasons a record or batch is dropped, counted by QoeMetrics. */
enum class QoeMetric {
    COLLECTION_DISABLED,
    RUNTIME_RELEASED,
    QUEUE_CAPACITY,
    RECORD_EXPIRED,
    RETRY_EXPIRED,
    RETRY_ATTEMPTS_EXHAUSTED,
    POISON_BATCH,
    PREPARATION_FAILED,
}
