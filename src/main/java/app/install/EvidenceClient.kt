/*
 * Talks to the evidence endpoints under the base URL. requestChallenge posts the app key and
 * installation id and returns either the decoded challenge or a retry delay. buildSubmitBody
 * base64-encodes a challenge and signals into a versioned JSON body, which submitEvidence posts.
 */
package app.install

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class EvidenceClient(baseUrl: String, private val appKey: String, private val http: ApiClient) {

    /**
     * Trailing slashes are removed, so appending "/evidence" gives a single slash.
     */
    private val basePath = baseUrl.trimEnd('/')

    fun requestChallenge(installationId: String): ChallengeResponse {
        val fields = linkedMapOf<String, Any>(
            "appKey" to appKey,
            "installationId" to installationId,
        )
        val builder = StringBuilder()
        JsonCodec.writeValue(fields, builder)
        val body = builder.toString()
        val raw = http.send(basePath + "/evidence-challenge", body)
        val parsed = ResultBuilder.parseMapResponse(raw, "evidence-challenge")

        return when (parsed["status"]) {
            "issued" -> {
                val encoded = parsed["challenge"] as? String ?: throw DegradedUnavailableException("invalid evidence challenge", null)
                // Malformed base64 becomes null and is rejected with the wrong-length case.
                val bytes = runCatching { Base64.decode(encoded) }.getOrNull()
                if (bytes == null || bytes.size != 40) {
                    throw DegradedUnavailableException("invalid evidence challenge", null)
                }
                ByteArrayPayload(bytes)
            }
            "not_enrolled" -> {
                // A missing or non-Long value falls back to 86 400 s.
                val seconds = parsed["retryAfterSeconds"] as? Long ?: 86_400L
                // The value is raised to at least DeviceSignals.retryBackoff, then converted to
                // milliseconds.
                val clamped = seconds.coerceAtLeast(DeviceSignals.retryBackoff)
                TimeoutValue(clamped * 1_000L)
            }
            else -> throw DegradedUnavailableException("invalid evidence-challenge response", null)
        }
    }

    fun buildSubmitBody(installationId: String, challenge: ByteArray, signals: ByteArray): String {
        val fields = linkedMapOf<String, Any>(
            "v" to 1,
            "appKey" to appKey,
            "installationId" to installationId,
            "sdkVersion" to "0.6.39",
            "platform" to "android",
            "challenge" to Base64.encode(challenge),
            "signals" to Base64.encode(signals),
        )
        val builder = StringBuilder()
        JsonCodec.writeValue(fields, builder)
        return builder.toString()
    }

    @Throws(HttpException::class)
    fun submitEvidence(body: String) {
        try {
            http.send(basePath + "/evidence", body)
        } catch (e: HttpException) {
            // An HttpException with status 202 is taken as accepted; every other status is
            // rethrown.
            if (e.statusCode != 202) throw e
        }
    }
}
