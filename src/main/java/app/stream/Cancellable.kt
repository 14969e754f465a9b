package app.stream

/** Handle of a scheduled task or request. */
fun interface Cancellable {
    fun cancel()
}
