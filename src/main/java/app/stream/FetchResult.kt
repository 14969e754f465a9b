package app.stream

internal sealed interface FetchResult {
    /**
     * HTTP response received; [code] is the HTTP status.
     *
     * Body rules:
     * - [body] is null when the response had no body or reading it failed.
     * - When [bodyOversize] is true, [body] is null: more than 65536 bytes were available and the
     *   body was not read.
     */
    data class Response(
        val code: Int,
        val body: String?,
        val bodyOversize: Boolean,
        val tookMs: Long,
    ) : FetchResult

    /**
     * Transport failure. [cleartextBlocked] marks a refused cleartext request, and [cancelled]
     * marks a cancelled call.
     */
    data class Failure(
        val message: String?,
        val cleartextBlocked: Boolean = false,
        val cancelled: Boolean = false,
    ) : FetchResult
}
