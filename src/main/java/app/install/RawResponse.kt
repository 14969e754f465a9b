package app.install

/** One HTTP reply: [body] is null when it exceeded the size bound; [date] is 0 without a Date header. */
data class RawResponse(val statusCode: Int, val body: String?, val date: Long, val retryAfter: String?)
