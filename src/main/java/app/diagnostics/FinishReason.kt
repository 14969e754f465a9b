package app.diagnostics

/** How a log upload task ended; DiagnosticsHost keeps the last one per request id. */
enum class FinishReason(val label: String) {
    UPLOADED("uploaded"),
    EXPIRED_BY_SERVER("expired_by_server"),
    REPORTED_NO_LOGS("reported_no_logs"),
    REPORTED_TOO_LARGE("reported_too_large"),
    REPORTED_ZIP_FAILED("reported_zip_failed"),
    REPORTED_REJECTED("reported_rejected"),
    GAVE_UP_TRANSIENT("gave_up_transient"),
    DEFERRED_CALL("deferred_call"),
    SKIPPED_BUSY("skipped_busy"),
    SKIPPED_DISABLED("skipped_disabled"),
    SKIPPED_DUPLICATE("skipped_duplicate"),
    SKIPPED_EXPIRED("skipped_expired"),
}
