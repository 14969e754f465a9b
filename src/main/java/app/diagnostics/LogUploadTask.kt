/*
 * Holds one log upload request decoded from a flat map of message fields, and sorts that map into
 * absent, rejected with a reason, or usable. parse checks the request id and main endpoint
 * strictly, then reads the other fields leniently, falling back to defaults for missing or
 * mistyped values instead of failing. Only viaProxy can change after construction; it is volatile
 * so other threads see the change.
 */
package app.diagnostics

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 从消息字段解析出来的日志上传任务 */
class LogUploadTask(
    val requestId: String,
    val endpoint: HttpUrl,
    /** 可选上报入口 */
    val reportEndpoint: HttpUrl?,
    val enabled: Boolean,

    /** 过期时间戳；0 = 不过期 */
    val expireAt: Double,
    val scopeType: DeviceInfo,
    val scope: String,
    /** SHA-256 证书 pin 列表（规范化、去重） */
    val certSha256s: List<String>,
    /** 是否走代理；运行中可改写 */
    @Volatile var viaProxy: Boolean,
) {
    /**
     * Invalid comes only from a bad request id or main endpoint, never from the optional fields.
     */
    sealed class ParseResult {
        object None : ParseResult()
        data class Invalid(val reason: String) : ParseResult()
        class Valid(val task: LogUploadTask) : ParseResult()
    }

    /**
     * 判断任务是否已过期。
     *
     *   - `expireAt <= 0` → 不过期。
     *   - 否则 `now` 超出 `expireAt + slackSeconds`（slack 不小于 0）才判过期。
     */
    fun isExpired(now: Double, slackSeconds: Double): Boolean {
        // Example: expireAt 1000 with slack 30 expires only once now exceeds 1030; a negative
        // slack counts as 0, so the cut-off is 1000.
        if (expireAt <= 0) return false

        return now > expireAt + maxOf(slackSeconds, 0.0)
    }

    /**
     * Shows only the pin count and whether a report endpoint exists, not the URLs or the pins.
     */
    override fun toString() =
        "<LogUploadTask $requestId scope=$scope enabled=$enabled " +
            "expireAt=${expireAt.toLong()} pins=${certSha256s.size} " +
            "report=${if (reportEndpoint != null) "有" else "无"} viaProxy=$viaProxy>"

    companion object {
        /** 从消息字段解析；`log_upload_request` 缺失或为空时返回 [ParseResult.None]。 */
        fun parse(flat: Map<String, Any?>?): ParseResult {
            if (flat == null) return ParseResult.None

            val requestId = flat["log_upload_request"] as? String
            if (requestId.isNullOrEmpty()) return ParseResult.None

            if (!UploadConfig.validNamePattern.matches(requestId)) {
                return ParseResult.Invalid("requestId 不合法: $requestId")
            }

            val rawEndpoint = flat["log_upload_endpoint"] as? String
            val endpoint = parseEndpoint(rawEndpoint)
                ?: return ParseResult.Invalid("endpoint 缺失或不是 http(s) URL: ${describeEndpoint(rawEndpoint)}")

            // A missing key or any value that is not a Boolean or Number, strings included, leaves
            // the task enabled; numbers are enabled unless exactly 0.
            val enabled =
                when (val v = flat["log_upload_enabled"]) {
                    is Boolean -> v

                    is Number -> v.toDouble() != 0.0

                    else -> true
                }

            // NaN or negative results become 0, which isExpired treats as never expiring.
            val expireAt = when (val v = flat["log_upload_expire_at"]) {
                is Number -> v.toDouble()

                is String -> parseExpireAt(v)

                else -> 0.0
            }.let { if (it.isNaN() || it < 0) 0.0 else it }

            val scope = flat["log_upload_scope"] as? String ?: DeviceInfo.ALL.value

            // 证书 sha256：缺失时为空列表
            val certs = mutableListOf<String>()
            // List entries are normalized and deduplicated, and non-string or malformed entries
            // are dropped; a single value is normalized on its own.
            when (val raw = flat["log_upload_cert_sha256"]) {
                null -> Unit
                is List<*> -> for (e in raw) normalizeSha256(e as? String)?.let { if (it !in certs) certs += it }

                else -> normalizeSha256(raw as? String)?.let { certs += it }
            }

            // Strings count as true only for "true", "1" or "yes" after trimming and lowercasing,
            // so " YES " enables the proxy.
            val viaProxy = when (val v = flat["log_upload_via_proxy"]) {
                is Boolean -> v

                is Number -> v.toDouble() != 0.0

                is String ->
                    v.trim().lowercase() in
                        setOf(
                            "true",
                            "1",
                            "yes",
                        )

                else -> false
            }

            // An unparseable report endpoint becomes null rather than making the task invalid.
            return ParseResult.Valid(
                LogUploadTask(
                    requestId = requestId,
                    endpoint = endpoint,
                    reportEndpoint = parseEndpoint(flat["log_upload_report"] as? String),
                    enabled = enabled,
                    expireAt = expireAt,
                    scopeType = DeviceInfo.scope(scope),
                    scope = scope,
                    certSha256s = certs,
                    viaProxy = viaProxy,
                ),
            )
        }

        /** 只取 scheme+host，供日志引用。 */
        private fun describeEndpoint(raw: String?): String {
            // Null input gives "(nil)" and unparseable input gives "(invalid)"; otherwise path,
            // query and credentials are dropped.
            val url =
                raw?.toHttpUrlOrNull()
                    ?: return if (raw == null) "(nil)" else "(invalid)"

            return "${url.scheme}://${url.host}"
        }

        private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")

        private val NUMBER_PATTERN =
            Regex("^\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)")

        private fun normalizeSha256(raw: String?): String? {
            if (raw.isNullOrEmpty()) return null

            // Example: "SHA256:AB:CD…" becomes "sha256abcd…", then the prefix is cut, leaving the
            // 64 lowercase hex digits the pattern requires.
            val hex = raw.replace(":", "").replace(" ", "").lowercase()

            val clean = if (hex.startsWith("sha256")) hex.substring(6) else hex

            return if (SHA256_PATTERN.matches(clean)) clean else null
        }

        /**
         * Takes the leading numeric prefix after optional whitespace, so " 1.7e9s" gives 1.7e9,
         * and text without a leading number gives 0.
         */
        private fun parseExpireAt(raw: String): Double =
            NUMBER_PATTERN.find(raw)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0

        private fun parseEndpoint(raw: String?): HttpUrl? {
            if (raw.isNullOrEmpty()) return null

            // toHttpUrlOrNull accepts only http and https URLs.
            val url = raw.toHttpUrlOrNull() ?: return null

            // 主机为空或解析后与原串不一致时拒绝
            if (url.host.isEmpty()) return null

            // OkHttp canonicalizes the URL, so any input it would rewrite, such as one with an
            // uppercase host, fails this equality and is rejected.
            if (url.toString() != raw) return null

            return url
        }
    }
}
