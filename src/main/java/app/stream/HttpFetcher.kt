/*
 * Issues one asynchronous HTTP GET per create call through OkHttp and turns the outcome into a
 * FetchResult passed to the callback. Errors while building the request are reported at once on
 * the caller's thread. Responses and transport failures arrive later on OkHttp's threads. The
 * returned Cancellable cancels the enqueued call, and a call cancelled before its response arrives
 * is reported as a Failure with cancelled set.
 */
package app.stream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.net.UnknownServiceException
import java.util.concurrent.TimeUnit

/** HTTP GET fetcher for JSON endpoints; each call can be cancelled through the returned [Cancellable]. */
internal class HttpFetcher(
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build(),
) : TaskFactory {
    override fun create(url: String, headers: Map<String, String>, callback: (FetchResult) -> Unit): Cancellable {
        val startedAt = System.nanoTime()
        val call =
            try {
                val builder =
                    Request.Builder()
                        .url(url)
                        .get()
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-store")
                // Applied after the defaults with header(), which replaces a value, so a caller
                // entry can override Accept or Cache-Control.
                headers.forEach { (name, value) -> builder.header(name, value) }
                client.newCall(builder.build())
            } catch (t: Throwable) {
                // A malformed URL or header makes the builder throw; the failure is reported
                // immediately and the returned Cancellable does nothing.
                callback(FetchResult.Failure(t.message))
                return Cancellable {}
            }
        call.enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response once the callback returns, so the body must be read
                    // inside this block.
                    response.use {
                        // Measured from the create call, so time spent queued is included; for
                        // example, 1,250,000,000 ns elapsed gives 1250 ms.
                        val tookMs = (System.nanoTime() - startedAt) / 1_000_000
                        val (body, bodyOversize) = readResponseBody(response.body)
                        callback(FetchResult.Response(response.code, body, bodyOversize, tookMs))
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    val message =
                        buildString {
                            append(e::class.java.simpleName)
                            append(": ")
                            append(e.message)
                        }
                    // OkHttp throws UnknownServiceException when cleartext HTTP is not permitted;
                    // the message test also flags any exception whose text mentions CLEARTEXT.
                    val cleartext =
                        e is UnknownServiceException ||
                                e.message?.contains("CLEARTEXT", ignoreCase = true) == true
                    // isCanceled lets the caller tell its own cancel() apart from a network error.
                    callback(FetchResult.Failure(message, cleartextBlocked = cleartext, cancelled = call.isCanceled()))
                }
            },
        )
        return Cancellable { call.cancel() }
    }

    private fun readResponseBody(body: ResponseBody?): Pair<String?, Boolean> {
        if (body == null) return null to false
        val source = body.source() ?: return null to false
        // Any error while reading yields a null body without the oversize flag.
        return runCatching {
            // Buffer at most one byte past the limit to tell an oversize body apart.
            source.request(MAX_BODY_BYTES + 1)
            // request() stops early at the end of the stream, so a small body sits fully in the
            // buffer. A 70,000-byte body buffers 65,537 bytes and is flagged oversize; a
            // 1,000-byte body buffers 1,000 bytes and is read.
            if (source.buffer.size > MAX_BODY_BYTES) {
                // Over 64KB: the body is not read.
                null to true
            } else {
                body.string() to false
            }
        }.getOrDefault(null to false)
    }

    private companion object {
        private const val MAX_BODY_BYTES = 64L * 1024L
    }
}
