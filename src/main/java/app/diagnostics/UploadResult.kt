package app.diagnostics

/** Upload outcome as Uploader.classify maps an HTTP status or transport error. */
enum class UploadResult(val label: String) {
    SUCCESS("success"),
    EXPIRED("expired"),
    TOO_LARGE("too_large"),
    REJECTED("rejected"),
    TRANSIENT("transient"),
    TLS_FAILED("tls_failed"),
}
