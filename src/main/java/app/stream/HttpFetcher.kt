package app.stream

import kc.b0_2
import kc.e0
import kc.h0_2
import kc.i0_2
import java.io.IOException
import java.net.UnknownServiceException
import java.util.concurrent.TimeUnit

/** HTTP GET fetcher for JSON endpoints; each call can be cancelled through the returned [Cancellable]. */
internal class HttpFetcher(
    private val client: b0_2 =
        b0_2.a_2()
            .c(3, TimeUnit.SECONDS)
            .K(3, TimeUnit.SECONDS)
            .b(5, TimeUnit.SECONDS)
            .a(),
) : TaskFactory {
    /**
     * If building the request throws, callback runs before create returns and the returned
     * Cancellable does nothing.
     */
    override fun create(url: String, headers: Map<String, String>, callback: (FetchResult) -> Unit): Cancellable {
        val startedAt = System.nanoTime()
        val call =
            try {
                val builder =
                    e0.a_2()
                        .j(url)
                        .b()
                        .d("Accept", "application/json")
                        .d("Cache-Control", "no-store")
                headers.forEach { (name, value) -> builder.d(name, value) }
                client.x(builder.a())
            } catch (t: Throwable) {
                callback(FetchResult.Failure(t.message))
                return Cancellable {}
            }
        call.H0(
            object : kc.f {
                override fun a(call: kc.e, response: h0_2) {
                    // use closes the response after the callback returns, whether the read
                    // succeeded or not.
                    response.use {
                        // Measured before the body is read, so tookMs excludes the body download.
                        val tookMs = (System.nanoTime() - startedAt) / 1_000_000
                        val (body, bodyOversize) = readResponseBody(response.a())
                        callback(FetchResult.Response(response.z(), body, bodyOversize, tookMs))
                    }
                }

                override fun b(call: kc.e, e: IOException) {
                    val message =
                        buildString {
                            append(e::class.java.simpleName)
                            append(": ")
                            append(e.message)
                        }
                    // Treated as a cleartext block on UnknownServiceException or a message
                    // mentioning CLEARTEXT.
                    val cleartext =
                        e is UnknownServiceException ||
                                e.message?.contains("CLEARTEXT", ignoreCase = true) == true
                    callback(FetchResult.Failure(message, cleartextBlocked = cleartext, cancelled = call.e0()))
                }
            },
        )
        return Cancellable { call.cancel() }
    }

    private fun readResponseBody(body: i0_2?): Pair<String?, Boolean> {
        if (body == null) return null to false
        // A missing body or source yields a null body that is not marked oversize.
        val source = body.m() ?: return null to false
        return runCatching {
            // Buffer at most one byte past the limit to tell an oversize body apart.
            source.G(MAX_BODY_BYTES + 1)
            if (source.buffer.size() > MAX_BODY_BYTES) {
                // Over 64KB: the body is not read.
                null to true
            } else {
                body.z() to false
            }
        }.getOrDefault(null to false)
    }

    private companion object {
        /**
         * 65536 bytes is the limit stated in FetchResult.Response.
         */
        private const val MAX_BODY_BYTES = 64L * 1024L
    }
}
