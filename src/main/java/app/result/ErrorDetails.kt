package app.result

/** The failure reportError hands on: an error code, with an optional message and details. */
class ErrorDetails(val code: String, message: String?, val details: Any?) : Throwable(message)
