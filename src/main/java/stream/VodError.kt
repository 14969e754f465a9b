package stream

/** A VOD playback error: its numeric code, its name and the cause when there is one. */
data class VodError(val code: Int, val name: String, val message: String, val detail: Throwable? = null)

/** A source that cannot be resolved is 3002, as a failed source switch reports it; any other error is 3000. */
fun vodError(name: String, message: String, detail: Throwable? = null): VodError =
    VodError(if (name == "SOURCE_RESOLVE_FAILED") 3002 else 3000, name, message, detail)
