/*
 * Posts a JSON batch with OkHttp and reports one outcome per send to the ResultCallback. The body
 * is UTF-8, gzipped when compression is on and the body is large enough, and carries key and
 * client-clock headers. A reply maps to success, or to failure with its status code, an error
 * message and a Retry-After delay. Transport errors and build exceptions use code -1. Each
 * outcome's code also goes to the optional ErrorListener.
 */
package app.qoe

import app.http.HttpDateParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class QoeUploader(
    private val urlProvider: () -> String,
    private val keyProvider: () -> String,
    private val compressionProvider: () -> Boolean,
    private val listener: ErrorListener? = null,
    httpClient: OkHttpClient = OkHttpClient()
) : RequestSender {
    /**
     * Derives a client from the supplied one with a 15-second connect timeout, inheriting its
     * other settings.
     */
    private val client = httpClient.newBuilder()
        .connectTimeout(15000L, TimeUnit.MILLISECONDS)
        .build()


    override fun send(json: String, listener: ResultCallback) {
        // The callbacks and the catch block share this flag, so only the first outcome reaches the
        // listener.
        val finished = AtomicBoolean(false)
        try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val rawBytes = json.toByteArray(Charsets.UTF_8)
            val shouldGzip = shouldCompress(compressionProvider(), rawBytes.size)
            val bodyBytes = if (shouldGzip) rawBytes.gzip() else rawBytes
            val key = keyProvider().trim()

            val request = Request.Builder()
                .url(urlProvider())
                .post(bodyBytes.toRequestBody(mediaType))
                .header("Content-Type", "application/json")
                .header("X-QoE-Key", key)
                .header("X-QoE-Client-Now", System.currentTimeMillis().toString())
                .apply {
                    if (shouldGzip) {
                        header("Content-Encoding", "gzip")
                    }
                }
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    fireFailureOnce(finished, this@QoeUploader, listener, -1, e.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read before response.use closes it, and a failed read yields
                    // null instead of throwing out of the callback.
                    val body = runCatching { response.body?.string() }.getOrNull()
                    response.use {
                        if (it.isSuccessful) {
                            fireSuccessOnce(finished, this@QoeUploader, listener, body)
                        } else {
                            // For a non-2xx reply the message comes from the body when possible,
                            // else from the HTTP reason phrase.
                            val retryAfterMs = parseRetryAfter(
                                retryAfterHeader = it.header("Retry-After"),
                                nowMs = System.currentTimeMillis()
                            )
                            fireFailureOnce(
                                finished = finished,
                                uploader = this@QoeUploader,
                                listener = listener,
                                code = it.code,
                                message = extractErrorMessage(body) ?: it.message,
                                retryAfterMs = retryAfterMs
                            )
                        }
                    }
                }
            })
        } catch (t: Throwable) {
            // Exceptions from building or enqueuing the request, such as an invalid URL, become a
            // code -1 failure.
            fireFailureOnce(finished, this, listener, -1, t.message)
        }
    }

    private fun ByteArray.gzip(): ByteArray {
        val buffer = ByteArrayOutputStream()
        GZIPOutputStream(buffer).use { it.write(this) }
        return buffer.toByteArray()
    }

    private fun reportStatus(code: Int) {
        // Listener exceptions are swallowed so they cannot stop the ResultCallback notification
        // that follows.
        runCatching { listener?.onError(code) }
    }

    companion object {
        /**
         * Accepts delta-seconds or an HTTP date. "120" gives 120000 ms, and seconds are capped at
         * Long.MAX_VALUE / 1000 so the multiplication cannot overflow. A negative number falls
         * through to date parsing. A date yields its distance from nowMs, clamped to 0 if already
         * past.
         */
        internal fun parseRetryAfter(retryAfterHeader: String?, nowMs: Long): Long? {
            val raw = retryAfterHeader?.trim()
            if (raw.isNullOrEmpty()) return null

            val deltaSeconds = raw.toLongOrNull()
            if (deltaSeconds != null && deltaSeconds >= 0L) {
                val capped = min(deltaSeconds, Long.MAX_VALUE / 1_000L)
                return capped * 1_000L
            }

            val dateMs = HttpDateParser.parse(raw) ?: return null
            return max(dateMs - nowMs, 0L)
        }

        /**
         * Prefers a non-blank JSON message, then a non-blank code. A body that is not a JSON
         * object is returned unchanged, and JSON with neither field gives null.
         */
        private fun extractErrorMessage(body: String?): String? {
            if (body.isNullOrBlank()) return null
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return body
            val message = json.optString("message").takeIf { !it.isNullOrBlank() }
            if (message != null) return message
            return json.optString("code").takeIf { it.isNotBlank() }
        }

        internal fun shouldCompress(enabled: Boolean, payloadSize: Int): Boolean {
            // For example, a 1023-byte body is sent raw and a 1024-byte body is gzipped.
            return enabled && payloadSize >= 1024
        }

        private fun fireFailureOnce(
            finished: AtomicBoolean,
            uploader: QoeUploader,
            listener: ResultCallback,
            code: Int,
            message: String?,
            retryAfterMs: Long? = null
        ) {
            if (finished.compareAndSet(false, true)) {
                uploader.reportStatus(code)
                listener.onFailure(code, message, retryAfterMs)
            }
        }

        private fun fireSuccessOnce(
            finished: AtomicBoolean,
            uploader: QoeUploader,
            listener: ResultCallback,
            body: String?
        ) {
            if (finished.compareAndSet(false, true)) {
                // Every successful reply is reported to the ErrorListener as 200, whatever its
                // actual 2xx code.
                uploader.reportStatus(200)
                listener.onSuccess(body)
            }
        }
    }
}
