/*
 * Carries an integer error code, a message and an optional underlying throwable.
 */
package app.stream

data class DCPlayerError(
    val code: Int,
    val message: String,
    val cause: Throwable? = null,
)
