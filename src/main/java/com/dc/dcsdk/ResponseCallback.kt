/*
 * Turns an OkHttp enqueue callback into one RouteResult and resumes the waiting coroutine with it,
 * skipping the resume once that coroutine is no longer active.
 */
package com.dc.dcsdk

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(
    private val continuation: CancellableContinuation<RouteConfirmClient.RouteResult>,
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return for an inactive
        // continuation.
        response.use { responseValue ->
            if (!continuation.isActive) {
                return
            }
            val result = try {
                when {
                    // Non-2xx codes become Failure with the HTTP code; a 2xx response whose body
                    // is missing, empty or oversized becomes InvalidResponse.
                    !responseValue.isSuccessful -> RouteConfirmClient.RouteResult.Failure(responseValue.code)
                    else -> RouteConfirmClient.RouteUtils.readBodyText(responseValue.body)
                        ?.let { RouteConfirmClient.RouteResult.Success(it) }
                        ?: RouteConfirmClient.RouteResult.InvalidResponse
                }
            } catch (error: Exception) {
                // An exception while reading the body also becomes InvalidResponse rather than
                // escaping the OkHttp callback thread.
                RouteConfirmClient.RouteResult.InvalidResponse
            }
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) {
            // Transport errors, timeouts included, report code -1, which mapHttpStatus turns into
            // REQUEST_FAILED.
            continuation.resume(RouteConfirmClient.RouteResult.Failure(-1))
        }
    }
}
