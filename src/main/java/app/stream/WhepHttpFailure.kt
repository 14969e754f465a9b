/*
 * Classified WHEP HTTP failure: error code, fatality, source and an optional token expiry offset.
 */
package app.stream

internal data class WhepHttpFailure(
    val errorCode: String,
    val fatal: Boolean,
    val classificationSource: String,
    val transportDetailCode: String,
    val tokenExpiryDeltaSec: Int? = null
)
