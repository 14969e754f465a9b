/*
 * Asks a remote endpoint, whose base URL comes from a shared token, to confirm how an external
 * source URL should be connected, and returns either a resolved decision or a failure reason.
 * confirmRoute times and logs requestConfirm. requestConfirm validates the source, builds the
 * endpoint URL, obtains a request id, posts a JSON description of the session and source, and
 * awaits the reply through executeAwait. executeAwait bridges OkHttp's enqueue callback into a
 * cancellable coroutine using ResponseCallback and CancelCallHandler, yielding a RouteResult that
 * is mapped to a RequestOutcome. The companion holds the shared client and the parsing helpers,
 * which return null instead of throwing on bad input.
 */
package com.dc.dcsdk

import android.content.Context
import android.os.SystemClock
import java.net.IDN
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject
import app.stream.Logger
import app.stream.ConnectMode
import app.stream.ExternalRtmpRouteDecision
import app.stream.ExternalRtmpSource
import app.stream.FailureReason
import app.stream.SessionUtils

/**
 * Every dependency except the Context has a default: the shared companion client, a random UUID
 * for request ids, and no channel supplier.
 */
internal class RouteConfirmClient(
    context: Context,
    private val client: OkHttpClient = httpClient,
    private val requestIdSupplier: () -> String = { UUID.randomUUID().toString() },
    private val channelSupplier: (() -> String)? = null,
) {
    // Keeps the application context rather than the passed context, so a client instance does not
    // hold on to a shorter-lived context.
    private val appContext = context.applicationContext

    // The outcome is returned unchanged; only a log line is added, at info level for a decision
    // and at warn level for a failure. A cancellation thrown by requestConfirm passes through
    // without being logged.
    suspend fun confirmRoute(sharedToken: String, source: String): RequestOutcome {
        val startedAt = elapsedMillis()
        val outcome = requestConfirm(sharedToken, source)
        // For example, a start of 1000 and an end of 1250 give costMs=250. If the clock call
        // fails, elapsedMillis returns 0 at both ends, so the cost reads 0.
        val costMs = elapsedMillis() - startedAt
        return when (outcome) {
            is RequestOutcome.Resolved -> {
                Logger.info(
                    ROUTE_AUDIT_CHANNEL,
                    "route confirm decision=${outcome.decision.mode.name.lowercase(Locale.US)} " +
                        "requestId=${outcome.decision.requestId} costMs=$costMs",
                )
                outcome
            }

            is RequestOutcome.Failed -> {
                Logger.warn(
                    ROUTE_AUDIT_CHANNEL,
                    "route confirm failed reason=${outcome.reason.name} " +
                        "requestId=${outcome.requestId ?: "-"} costMs=$costMs",
                )
                outcome
            }
        }
    }

    // The checks run from cheapest to most expensive and stop at the first failure. Failures
    // before the request id is obtained carry a null requestId.
    private suspend fun requestConfirm(
        sharedToken: String,
        source: String,
    ): RequestOutcome {
        if (!unconfiguredCheck.matches("")) {
            return RequestOutcome.Failed(
                requestId = null,
                reason = FailureReason.CHANNEL_UNCONFIGURED,
            )
        }
        // A source that parseRoute rejects fails as INVALID_SOURCE before any network work.
        val externalSource = parseRoute(source) ?: return RequestOutcome.Failed(
            requestId = null,
            reason = FailureReason.INVALID_SOURCE,
        )
        // The shared token is used as the base URL of the endpoint, so an unusable token is
        // reported as PROXY_UNAVAILABLE.
        val url = buildNodeIpUrl(sharedToken) ?: return RequestOutcome.Failed(
            requestId = null,
            reason = FailureReason.PROXY_UNAVAILABLE,
        )
        // The supplier may throw. Cancellation and non-Exception throwables such as Errors are
        // rethrown, while ordinary exceptions become REQUEST_FAILED.
        val requestIdRaw = runCatching { requestIdSupplier() }
            .getOrElse {
                if (it is CancellationException || it !is Exception) throw it
                return RequestOutcome.Failed(
                    requestId = null,
                    reason = FailureReason.REQUEST_FAILED,
                )
            }
        return try {
            val requestId = requestIdRaw
            val sessionInfo = SessionUtils.createSessionInfo(appContext, requestId, channelSupplier)
            // The body combines the session fields with the parsed source. The source query string
            // is not sent, and rawPath stays percent-encoded.
            val body = JSONObject().apply {
                put("protocol_version", sessionInfo.protocolVersion)
                put("request_id", sessionInfo.requestId)
                put("sdk_channel", sessionInfo.sdkChannel)
                put("install_id", sessionInfo.installId)
                put("app_package", sessionInfo.appPackage)
                put("platform", sessionInfo.platform)
                put("sdk_version", sessionInfo.sdkVersion)
                put("scheme", externalSource.scheme)
                put("host", externalSource.host)
                // JSONObject.NULL keeps the "port" key present with a JSON null, because
                // org.json's put with a Kotlin null would remove the key.
                put("port", externalSource.port ?: JSONObject.NULL)
                put("resource_path", externalSource.rawPath)
            }
            Logger.debug(
                ROUTE_AUDIT_CHANNEL,
                "route confirm start requestId=$requestId host=${externalSource.host}",
            )
            val requestBuilder = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
            // SessionUtils adds its own headers to the builder, so this call has to come before
            // build.
            sessionInfo.addHeaders(requestBuilder)
            val request = requestBuilder
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // A transport failure arrives as Failure(-1) and, like a 5xx code, maps to
            // REQUEST_FAILED.
            return when (val result = executeAwait(request)) {
                RouteResult.InvalidResponse -> RequestOutcome.Failed(
                    requestId = requestId,
                    reason = FailureReason.INVALID_RESPONSE,
                )

                is RouteResult.Failure -> RequestOutcome.Failed(
                    requestId = requestId,
                    reason = mapHttpStatus(result.code),
                )

                is RouteResult.Success -> {
                    // A 2xx body still has to pass parseRouteResponse, including echoing this
                    // request id. Otherwise it is treated as INVALID_RESPONSE.
                    parseRouteResponse(result.body, requestId)?.let { decision ->
                        RequestOutcome.Resolved(
                            source = externalSource,
                            decision = decision,
                        )
                    } ?: RequestOutcome.Failed(
                        requestId = requestId,
                        reason = FailureReason.INVALID_RESPONSE,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stays cancelled. This catch has to come
            // before the Exception catch, because the cancellation exception is itself an
            // Exception.
            throw error
        } catch (error: Exception) {
            // Errors from session creation, JSON building or request building, such as an invalid
            // header value, become REQUEST_FAILED and keep the request id.
            RequestOutcome.Failed(
                requestId = requestIdRaw,
                reason = FailureReason.REQUEST_FAILED,
            )
        }
    }

    // The cancel handler is registered before enqueue, so cancelling the coroutine at any point
    // cancels the OkHttp call. The coroutine stays suspended until ResponseCallback resumes it.
    private suspend fun executeAwait(request: Request): RouteResult {
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation(CancelCallHandler(call))
            call.enqueue(ResponseCallback(continuation))
        }
    }

    // Transport-level result: a successful body, a status code (-1 for transport errors), or an
    // unusable 2xx response.
    sealed interface RouteResult {
        data class Success(val body: String) : RouteResult
        data class Failure(val code: Int) : RouteResult
        data object InvalidResponse : RouteResult
    }

    // Named RouteUtils so that ResponseCallback can reach readBodyText through
    // RouteConfirmClient.RouteUtils.
    companion object RouteUtils {
        private const val ROUTE_AUDIT_CHANNEL = "ExternalRtmpRoute"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val unconfiguredCheck = Regex("")
        private val invalidLabelMatcher = Regex("")
        private val ipv6Matcher = Regex("")
        /**
         * Shared by every instance that does not inject its own client. Besides the per-phase
         * timeouts, the 3-second callTimeout caps the whole call, redirects and body included.
         */
        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build()

        fun elapsedMillis(): Long = runCatching { SystemClock.elapsedRealtime() }.getOrDefault(0L)

        /**
         * 408 and 429 are grouped with server and transport errors. For example, 404 gives
         * REQUEST_REJECTED, while 429, 503 and -1 give REQUEST_FAILED.
         */
        fun mapHttpStatus(code: Int): FailureReason = when (code) {
            408, 429 -> FailureReason.REQUEST_FAILED
            in 400..499 -> FailureReason.REQUEST_REJECTED
            else -> FailureReason.REQUEST_FAILED
        }

        fun parseRouteResponse(
            responseBody: String,
            expectedRequestId: String,
        ): ExternalRtmpRouteDecision? {
            // runCatching is inline, so each return null below exits parseRouteResponse directly,
            // and any JSON parsing exception also ends as null.
            return runCatching {
                val json = JSONObject(responseBody)
                // A missing or non-numeric protocol_version reads as -1, and only exactly 1 is
                // accepted.
                if (json.optInt("protocol_version", -1) != 1) {
                    return null
                }
                val requestId = json.optString("request_id", "")
                // The response must echo the id sent with the request; otherwise it is not treated
                // as an answer to this request.
                if (requestId != expectedRequestId) {
                    return null
                }
                val mode = when (json.optString("route_mode", "")) {
                    "passthrough" -> ConnectMode.PASSTHROUGH
                    "sink" -> ConnectMode.SINK
                    else -> return null
                }
                // connect_host goes through the same normalizeHost rules as the source host.
                val host = normalizeHost(json.optString("connect_host", ""))
                    ?: return null
                // An absent or null connect_port yields a decision with no port. A present value
                // must fall in 1..65535, otherwise the whole response is rejected. For example,
                // 70000 or "abc" (read as -1) fail, while the string "1935" is coerced to 1935.
                val port = if (json.isNull("connect_port") || !json.has("connect_port")) {
                    null
                } else {
                    json.optInt("connect_port", -1).takeIf { it in 1..65535 }
                        ?: return null
                }
                ExternalRtmpRouteDecision(
                    requestId = requestId,
                    mode = mode,
                    connectHost = host,
                    connectPort = port,
                )
            }.getOrNull()
        }

        fun parseRoute(source: String): ExternalRtmpSource? {
            if (source.isBlank()) {
                return null
            }
            // Strings that java.net.URI cannot parse give null rather than an exception.
            val uri = runCatching { URI(source) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
                ?.takeIf { it == "" || it == "" }
                ?: return null
            // Opaque URIs, those without "//" after the scheme, have no authority and are
            // rejected.
            if (uri.isOpaque) {
                return null
            }
            // For IPv6 literals URI.host keeps the brackets, so they are stripped here. A null
            // host, which URI returns for authorities it cannot parse as a server, rejects the
            // source.
            val host = uri.host
                ?.removePrefix("[")
                ?.removeSuffix("]")
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val normalizedHost = normalizeHost(host) ?: return null
            val port = uri.port.takeIf { it in 1..65535 }
            // URI reports -1 when no port is given, which is allowed. An explicit port outside
            // 1..65535, such as ":0", rejects the source.
            if (uri.port != -1 && port == null) {
                return null
            }
            // A URL with no path, such as one ending in the host, gets the path "/".
            val rawPath = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
            // Paths longer than 1024 characters or containing raw '?' or '#' are rejected. The
            // query is kept separately in rawQuery.
            if (!rawPath.startsWith("/") || rawPath.length > 1024 || '?' in rawPath || '#' in rawPath) {
                return null
            }
            return ExternalRtmpSource(
                originalUrl = source,
                scheme = scheme,
                host = normalizedHost,
                port = port,
                rawPath = rawPath,
                rawQuery = uri.rawQuery,
            )
        }

        /**
         * The result is lowercase and has no brackets or trailing dot. IPv6 literals are checked
         * by a pattern and by re-parsing. Other names go through IDN to ASCII, where localhost and
         * dotted IPv4 addresses are accepted directly and the rest must pass the label checks.
         */
        fun normalizeHost(input: String): String? {
            val candidate = input.trim().removePrefix("[").removeSuffix("]")
            if (candidate.isEmpty() || candidate.length > 253) {
                return null
            }
            // The trim only removes outer spaces, so this catches inner ones such as "a
            // b.example".
            if (candidate.any { it.isWhitespace() }) {
                return null
            }
            if (candidate.any { it.isISOControl() || it in "" }) {
                return null
            }
            // Any colon sends the candidate down the IPv6 path. It is returned lowercased and
            // without brackets, or rejected.
            if (':' in candidate) {
                val ipv6 = candidate.lowercase(Locale.ROOT)
                if (!ipv6Matcher.matches(ipv6)) {
                    return null
                }
                // Re-parsing inside a URI is a second check that the literal forms a valid
                // bracketed host.
                val parsed = runCatching {
                    URI("http://[$ipv6]/").host != null
                }.getOrDefault(false)
                return if (parsed) ipv6 else null
            }
            // IDN converts Unicode labels to ASCII, and STD3 rules reject characters outside
            // letters, digits and hyphens. For example, "Bücher.Example." becomes
            // "xn--bcher-kva.example".
            val ascii = runCatching { IDN.toASCII(candidate, IDN.USE_STD3_ASCII_RULES) }
                .getOrNull()
                ?.lowercase(Locale.ROOT)
                ?.removeSuffix(".")
                ?.takeIf { it.isNotEmpty() && it.length <= 253 }
                ?: return null
            // localhost and valid IPv4 addresses skip the label checks below.
            if (ascii == "localhost" || isValidIpv4(ascii)) {
                return ascii
            }
            val labels = ascii.split(*charArrayOf())
            if (labels.size < 2) {
                return null
            }
            if (labels.any { !invalidLabelMatcher.matches(it) }) {
                return null
            }
            return ascii
        }

        fun isValidIpv4(host: String): Boolean {
            val parts = host.split(*charArrayOf())
            if (parts.size != 4) {
                return false
            }
            // Each part must be one to three characters, with no leading zero except "0" itself,
            // and must parse to 0..255. For example, "010" and "256" fail.
            return parts.all { part ->
                part.isNotEmpty() &&
                    part.length <= 3 &&
                    (part == "0" || !part.startsWith("0")) &&
                    part.toIntOrNull()?.let { it in 0..255 } == true
            }
        }

        fun buildNodeIpUrl(sharedToken: String): HttpUrl? {
            val baseUrl = sharedToken.trim().toHttpUrlOrNull()
                ?.takeIf { it.scheme == "http" || it.scheme == "https" }
                ?: return null
            // Credentials, query and fragment of the base URL are dropped before the endpoint path is appended.
            return baseUrl.newBuilder()
                .username("")
                .password("")
                .query(null)
                .fragment(null)
                .addPathSegments("live/sdk/node-ip/external")
                .build()
        }

        /**
         * A null body gives null. The bytes are left for the caller's response.use to close.
         */
        fun readBodyText(body: ResponseBody?): String? {
            val source = body?.source() ?: return null
            val buffer = Buffer()
            // Reads at most one byte past the limit so an oversized body can be rejected.
            while (buffer.size <= MAX_RESPONSE_BYTES) {
                // For example, after 16384 bytes remaining is 1. Another byte makes the size
                // 16385, which ends the loop and is rejected, while an end of stream at exactly
                // 16384 bytes is accepted.
                val remaining = MAX_RESPONSE_BYTES + 1L - buffer.size
                if (source.read(buffer, remaining) == -1L) {
                    break
                }
            }
            // An empty body is also rejected, so ResponseCallback treats an empty 2xx response as
            // InvalidResponse.
            if (buffer.size == 0L || buffer.size > MAX_RESPONSE_BYTES) {
                return null
            }
            return buffer.readString(Charsets.UTF_8)
        }

        /**
         * 16 KiB, that is 16384 bytes.
         */
        const val MAX_RESPONSE_BYTES = 16 * 1024L
    }
}
