/*
 * Pairs a release status with an optional stage and cause; isSuccess checks for SUCCESS.
 */
package app.stream

internal data class NativeReleaseResult(
    val status: ReleaseStatus,
    val stage: String? = null,
    val cause: Throwable? = null,
) {
    val isSuccess: Boolean
        get() = status == ReleaseStatus.SUCCESS

    companion object {
        val Success = NativeReleaseResult(ReleaseStatus.SUCCESS)
    }
}
