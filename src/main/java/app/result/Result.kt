package app.result

/**
 * Hands the callback a failed result whose failure carries an ErrorDetails built from the
 * three arguments. str2 and obj may be null.
 */
fun <T> reportError(function1: (Result<T>) -> Unit, str: String, str2: String? = null, obj: Any? = null) {
    function1(Result.failure(ErrorDetails(str, str2, obj)))
}

/**
 * Success counterpart of reportError: obj is wrapped as the result value before the callback
 * is invoked.
 */
fun <T> reportResult(function1: (Result<T>) -> Unit, obj: T) {
    function1(Result.success(obj))
}
