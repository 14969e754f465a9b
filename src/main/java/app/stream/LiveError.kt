/*
 * Carries an error's string code, numeric code, message and optional cause.
 */
package app.stream

data class DCLiveError(
    val code: String,
    val message: String,
    val cause: Throwable?,
    val numericCode: Int,
)
