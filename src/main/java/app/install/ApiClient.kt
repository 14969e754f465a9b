/*
 * Sends SDK requests on HttpSupport.threadPool under one overall deadline that spans the whole
 * retry loop. send matches the route suffix, then runs postEncrypted on a worker thread.
 * postEncrypted seals the plaintext for each attempt, calls sendPost, decrypts the reply, can
 * re-anchor the global ClockSource, and retries at most once each for envelope_stale and
 * envelope_replayed. The caller and worker threads share one AtomicReference to the live
 * connection, so a timeout or interrupt can close the socket that the worker is blocked on.
 */
package app.install

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.UnknownServiceException
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

// The networking primitive of the SDK: each request is sealed into an envelope and POSTed
// to `<base>/e/<envelopeId>` without following redirects; the response body is read with a
// size bound, decrypted, and failures are mapped to typed exceptions.
class ApiClient(
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
) {
    /**
     * Budget for everything inside postEncrypted, retries and key generation included. For
     * example, 10000 + 30000 gives 40000 ms.
     */
    private val totalDeadlineMs: Long = connectTimeoutMs.toLong() + readTimeoutMs

    /**
     * Throws ConfigurationException before any network work unless url ends with one of the
     * HttpSupport.routes suffixes. The first matching entry, in routes order, wins.
     */
    fun send(url: String, body: String): String {
        // The URL's suffix selects the SDK route; what precedes it is the server base URL.
        val (baseUrl, route) = HttpSupport.routes.firstNotNullOfOrNull { (suffix, name) ->
            if (url.endsWith(suffix)) url.removeSuffix(suffix) to name else null
        }
            ?: throw ConfigurationException("unsupported SDK route", null)
        // Runs on the caller thread, so anything it throws reaches the caller before a worker is
        // submitted.
        HttpSupport.validateServerUrl(baseUrl)

        // Stays null until sendPost opens a connection, so a timeout before that point has nothing
        // to close.
        val connection = AtomicReference<HttpURLConnection?>()
        // Hard deadline independent of connectTimeout/readTimeout: a server sending
        // headers fast and then trickling body bytes (each read resets the socket
        // read timeout) must not hold the caller indefinitely.
        val future: Future<String> = HttpSupport.threadPool.submit<String> {
            postEncrypted(baseUrl, route, url, body, connection)
        }
        return try {
            future.get(totalDeadlineMs, TimeUnit.MILLISECONDS)
        } catch (error: ExecutionException) {
            // Rethrows the worker's own exception, such as HttpException or
            // RetryableNetworkException, instead of the wrapper. The wrapper is thrown only when
            // it has no cause.
            throw error.cause ?: error
        } catch (error: TimeoutException) {
            // Cancelling alone does not unblock a stream read, so the in-flight
            // connection is closed as well.
            future.cancel(true)
            cancelConnection(connection)
            throw RetryableNetworkException(
                "network request exceeded ${totalDeadlineMs}ms total deadline",
                error,
            )
        } catch (error: InterruptedException) {
            // If the caller is interrupted, the worker is stopped and the socket closed, and then
            // the InterruptedException is rethrown unchanged.
            future.cancel(true)
            cancelConnection(connection)
            throw error
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun postEncrypted(
        baseUrl: String,
        route: String,
        url: String,
        plaintext: String,
        connection: AtomicReference<HttpURLConnection?>,
    ): String {
        // Each counter goes from 0 to 1 at most. A stale answer followed by a replayed answer
        // therefore allows up to three POSTs.
        var performedStaleRetry = 0
        var performedReplayRetry = 0
        while (true) {
            // The time is read again on each pass, so a retry after envelope_stale uses the anchor
            // that may have been updated below.
            val clientTime = ClockSource.correctedTimeMillis(0L, 3)
            // The envelope is rebuilt on every pass, with a new random 16-byte value (URL-safe
            // Base64, padding trimmed) and a newly generated key pair.
            val envelope = StringCodec.encrypt(
                route,
                plaintext,
                clientTime,
                CodecHolder.codec,
                Base64.UrlSafe.encode(ByteArray(16).also { HpkeCrypto.secureRandom.nextBytes(it) }).trimEnd('='),
                run {
                    // A fresh P-256 key pair is made for each attempt. Its private key goes into
                    // SigningKeyPair together with the encoded public point.
                    val key = KeyPairGenerator.getInstance("EC").apply {
                        initialize(ECGenParameterSpec("secp256r1"))
                    }.generateKeyPair()
                    // Uncompressed point: 0x04 followed by X and Y, each as 32 bytes.
                    val point = (key.public as ECPublicKey).w
                    // BigInteger.toByteArray is minimal two's complement. A coordinate with its
                    // top bit set yields 33 bytes (leading 0 dropped), and one with a zero top
                    // byte yields 31 bytes (one 0 prepended).
                    val x = point.affineX.toByteArray()
                    val prefixedX = byteArrayOf(4) +
                        (if (x.size >= 32) x.copyOfRange(x.size - 32, x.size) else ByteArray(32 - x.size) + x)
                    val y = point.affineY.toByteArray()
                    // The point is always 65 bytes: the 0x04 marker plus 32 bytes each for X and
                    // Y.
                    val uncompressed = prefixedX +
                        (if (y.size >= 32) y.copyOfRange(y.size - 32, y.size) else ByteArray(32 - y.size) + y)
                    SigningKeyPair(key.private, uncompressed)
                },
            )

            val raw = sendPost(
                URI("$baseUrl/e/${envelope.envelopeId}"),
                envelope.body,
                connection,
            )
            // A null body means readBody hit MAX_RESPONSE_BYTES. On 2xx that is fatal; otherwise
            // the body is treated as empty so the status still maps to an error.
            val responseBody = raw.body
                ?: if (raw.statusCode in 200..299) {
                    throw DegradedUnavailableException("response body exceeds 1048576 bytes", null)
                } else {
                    ""
                }
            // An empty 2xx yields "". A non-empty body is decrypted, with CryptoException turning
            // into null. An empty non-2xx body is also null.
            val decryptedResponse = when {
                raw.statusCode in 200..299 && responseBody.isEmpty() -> ""
                responseBody.isNotEmpty() -> try {
                    StringCodec.decrypt(envelope, responseBody)
                } catch (_: CryptoException) {
                    null
                }
                else -> null
            }
            // An undecryptable reply is handled in three ways. A 400 whose plain body says
            // envelope_invalid throws a non-retryable HttpException with no Retry-After. An
            // undecryptable 2xx is retryable. Anything else is mapped from the raw body as
            // retryable.
            val responseText = decryptedResponse
                ?: if (raw.statusCode == 400 && HttpSupport.extractErrorMessage(responseBody) == "envelope_invalid") {
                    throw HttpException(
                        raw.statusCode,
                        responseBody,
                        null,
                        false,
                        url,
                        "envelope_invalid",
                    )
                } else if (raw.statusCode in 200..299) {
                    throw RetryableNetworkException("response could not be decrypted", null)
                } else {
                    throw toErrorException(raw, responseBody, url, null, true)
                }

            // envelope_stale and envelope_replayed each get exactly one local retry.
            val errorCode = if (raw.statusCode in 200..299 && raw.statusCode != 202) {
                null
            } else {
                HttpSupport.extractErrorMessage(responseText)
            }

            // Re-anchor the corrected clock on the server Date when it is more than a minute
            // away from the system clock.
            val successObject = raw.statusCode in 200..299 &&
                try { JsonCodec.parse(responseText) is Map<*, *> } catch (_: Exception) { false }
            // The clock is anchored only from replies that decrypted into a 2xx JSON object or
            // carried an error code.
            if (successObject || errorCode != null) {
                val serverNow: Long = raw.date
                val systemNow = System.currentTimeMillis()
                val monotonicNow = ClockSource.clock() as Long
                // HttpURLConnection.getDate returns 0 when the Date header is missing, so such
                // replies leave the clock untouched.
                if (serverNow != 0L) {
                    ClockSource.serverDateSeen = true
                    val skew = serverNow - systemNow
                    // For example, a server 120000 ms ahead of the system sets the anchor to
                    // (serverNow, monotonicNow), while a skew of 30000 ms clears it.
                    ClockSource.anchor = if (skew in -60_000L..60_000L) null else TimeRange(serverNow, monotonicNow)
                }
            }
            // A stale retry needs status 400 and a replay retry needs 409. The same code under any
            // other status is not retried.
            val staleRetry = raw.statusCode == 400 && errorCode == "envelope_stale" && performedStaleRetry == 0
            val replayRetry = raw.statusCode == 409 && errorCode == "envelope_replayed" && performedReplayRetry == 0
            if (!staleRetry && !replayRetry) {
                if (raw.statusCode !in 200..299 || raw.statusCode == 202) {
                    // A repeated envelope_stale or envelope_replayed, a 202, 408, 425, 429 or any
                    // 5xx is marked retryable, and every other error is not.
                    throw toErrorException(
                        raw = raw,
                        body = responseText,
                        route = url,
                        errorCode = errorCode,
                        retryable = errorCode == "envelope_stale" ||
                            errorCode == "envelope_replayed" ||
                            raw.statusCode == 202 ||
                            raw.statusCode == 408 ||
                            raw.statusCode == 425 ||
                            raw.statusCode == 429 ||
                            raw.statusCode >= 500,
                    )
                }
                // Returns decrypted text, or "" for an empty 2xx.
                return responseText
            }
            if (staleRetry) performedStaleRetry = 1
            if (replayRetry) performedReplayRetry = 1
        }
    }

    // POSTs the body once, stores the connection in [connectionReference] so it can be
    // closed from another thread, and always disconnects when done.
    fun sendPost(
        url: URI,
        body: String,
        connectionReference: AtomicReference<HttpURLConnection?>,
    ): RawResponse {
        // openConnection does not connect yet. Publishing the reference before any I/O lets
        // cancelConnection interrupt the connect phase too.
        val connection = url.toURL().openConnection() as HttpURLConnection
        connectionReference.set(connection)
        try {
            connection.requestMethod = "POST"
            // Without redirects, a 3xx arrives here as a non-2xx status and ends up in
            // toErrorException.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8")
            connection.setRequestProperty("User-Agent", "installplus-android/0.6.39")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Blocks until the status line arrives, within connectTimeout and readTimeout.
            val statusCode = connection.responseCode
            return RawResponse(
                statusCode = statusCode,
                body = readBody(connection, statusCode),
                date = connection.date,
                retryAfter = connection.getHeaderField("Retry-After"),
            )
        } catch (error: UnknownServiceException) {
            // Android reports a cleartext request blocked by the network security policy
            // as an UnknownServiceException mentioning CLEARTEXT; that is a configuration error.
            if (error.message?.contains("CLEARTEXT", ignoreCase = true) == true) {
                throw ConfigurationException(
                    "cleartext HTTP is blocked by the host app's network security policy; allow cleartext traffic for the server host (usesCleartextTraffic / network_security_config) or use an https serverUrl",
                    error,
                )
            }
            // Any other UnknownServiceException is treated like an ordinary I/O failure.
            throw RetryableNetworkException("network request failed: ${error.javaClass.simpleName}", error)
        } catch (error: IOException) {
            throw RetryableNetworkException("network request failed: ${error.javaClass.simpleName}", error)
        } finally {
            // Disconnects even on success. The body has been fully read into RawResponse by this
            // point.
            disconnect(connection)
        }
    }

    companion object {
        const val MAX_RESPONSE_BYTES = 1_398_144

        // Returns null when the body is larger than MAX_RESPONSE_BYTES.
        fun readBody(connection: HttpURLConnection, status: Int): String? {
            // A 2xx is read from inputStream and anything else from errorStream. A null
            // errorStream yields "".
            val stream = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            } ?: return "")
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size is checked before writing, so a body of exactly MAX_RESPONSE_BYTES
                    // passes. For example, 1398140 bytes held plus an 8-byte read returns null.
                    if (output.size() + read > MAX_RESPONSE_BYTES) return null
                    output.write(buffer, 0, read)
                }
                // Bytes are decoded only after the full read, so a multi-byte character split
                // across buffers stays intact.
                output.toString(Charsets.UTF_8.name())
            }
        }

        // Closes the in-flight connection on the request pool, which unblocks a thread
        // stuck in a stream read.
        fun cancelConnection(connectionReference: AtomicReference<HttpURLConnection?>) {
            // The disconnect is handed to the pool instead of running on the caller thread. A null
            // reference does nothing.
            connectionReference.get()?.let { conn -> HttpSupport.threadPool.execute { disconnect(conn) } }
        }

        private fun disconnect(connection: HttpURLConnection) {
            connection.disconnect()
        }

        fun toErrorException(
            raw: RawResponse,
            body: String,
            route: String,
            errorCode: String?,
            retryable: Boolean,
        ): HttpException {
            // Retry-After is resolved against the server Date when present and against the
            // corrected clock otherwise.
            val httpDate = raw.date.takeIf { it != 0L }
            val retryAfterMs = HttpSupport.parseRetryAfter(
                raw.retryAfter,
                httpDate ?: ClockSource.correctedTimeMillis(0L, 3),
            )
            return HttpException(
                raw.statusCode,
                body,
                retryAfterMs,
                retryable,
                route,
                errorCode,
            )
        }
    }
}
