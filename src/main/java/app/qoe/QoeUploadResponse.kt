/*
 * Holds an upload reply whose fields are all optional and null by default.
 */
package app.qoe

data class QoeUploadResponse(
    val code: Int? = null,
    val message: String? = null,
    val accepted: Int? = null,
    val serverTime: Long? = null,
    val policyVersion: String? = null,
)
