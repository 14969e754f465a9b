/*
 * Builds one-line diagnostic summaries of SDP text and ICE candidates for logs. summarizeSdp trims
 * the text and drops blank lines, then derives media kinds, codec names and direction attributes.
 * When asked, it passes the same lines to summarizeAddresses, which turns each line into a
 * candidate key or a `c=` address; both paths reject unspecified addresses. describeCandidate
 * handles a single WebRTC IceCandidate using regexes rather than token positions.
 */
package app.stream

import org.webrtc.IceCandidate
import java.util.Locale

internal object SdpUtils {
    private val TYP_REGEX = Regex("\\btyp\\s+(\\S+)")
    /**
     * Captures the third token of a line that starts with `candidate:`, which is the transport,
     * e.g. `udp` in `candidate:1 1 udp 2122260223 ...`. An `a=` prefix makes it not match, giving
     * `unknown`.
     */
    private val CANDIDATE_REGEX = Regex("(?i)^candidate:\\S+\\s+\\d+\\s+(\\S+)")
    private val TCP_TYPE_REGEX = Regex("\\btcptype\\s+(\\S+)")
    private val CONNECTION_REGEX = Regex("(?i)^c=IN\\s+(?:IP4|IP6)\\s+(\\S+)")

    fun describeCandidate(candidate: IceCandidate?): String {
        if (candidate == null) return "ICE candidate gathered: null"
        val candidateSdp = candidate.sdp.orEmpty()
        val type = TYP_REGEX.find(candidateSdp)?.groupValues?.getOrNull(1).orUnknown()
        val protocol = CANDIDATE_REGEX.find(candidateSdp)?.groupValues?.getOrNull(1)?.lowercase().orUnknown()
        val tcpType = TCP_TYPE_REGEX.find(candidateSdp)?.groupValues?.getOrNull(1)
        // The tcpType part is appended only when a non-blank `tcptype` token is present.
        val tcpSummary = tcpType?.takeIf { it.isNotBlank() }?.let { ", tcpType=$it" } ?: ""
        return "ICE candidate gathered: mid=${candidate.sdpMid ?: ""}, " +
            "mLine=${candidate.sdpMLineIndex}, type=$type, protocol=$protocol$tcpSummary"
    }

    /**
     * 从单行 ICE candidate SDP 生成归一化 key。
     *
     * - 输入仅接受 `candidate:` 行（大小写不敏感，可带 `a=` 前缀）。
     * - 输出固定格式：`<address>:<port>/<protocol-lowercase>/<type>`。
     * - 仅在地址、端口均存在、端口非空白且地址不是 unspecified 时才返回。
     *
     * @param line 单行 SDP；非 candidate 行返回 null。
     * @return 归一化 key 字符串；解析失败的返回 null。
     */
    private fun buildCandidateKey(line: String): String? {
        val candidateLine = line
            .removePrefix("a=")
            .takeIf { it.startsWith("candidate:", ignoreCase = true) }
            ?: return null
        val parts = candidateLine.split(Regex("\\s+"))
        val address = parts.getOrNull(4)?.takeIf { !isUnspecifiedAddress(it) } ?: return null
        val port = parts.getOrNull(5)?.takeIf { it.isNotBlank() } ?: return null
        val protocol = parts.getOrNull(2)?.lowercase().orUnknown()
        val typeIndex = parts.indexOfFirst { part: String -> part.equals("typ", ignoreCase = true) }
        val candidateType = parts.getOrNull(typeIndex + 1).orUnknown()
        return "$address:$port/$protocol/$candidateType"
    }

    /**
     * 提取 SDP 行中的网络连接地址摘要。
     *
     * - 仅识别 `c=IN IP4` 与 `c=IN IP6` 行。
     * - 去掉 IPv6 方括号后，拒绝 `0.0.0.0`、`::`、`::0`。
     *
     * @param sdp SDP 文本行。
     * @return 可用的 `c=` 摘要；不存在或地址不可用返回 null。
     */
    private fun connectionAddress(sdp: String): String? {
        val address = CONNECTION_REGEX.find(sdp)?.groupValues?.getOrNull(1)?.takeIf { !isUnspecifiedAddress(it) }
            ?: return null
        return "c=$address"
    }

    /**
     * 判断地址是否为 unspecified address。
     *
     * - `0.0.0.0` 是 IPv4 unspecified address。
     * - `::` 与 `::0` 是 IPv6 unspecified address。
     *
     * @param raw 解析出的原始地址文本，可带 IPv6 方括号。
     * @return 为 unspecified address 时返回 true。
     */
    private fun isUnspecifiedAddress(raw: String): Boolean {
        // Brackets are stripped so `[::]` is rejected the same as `::`.
        val value = raw.removePrefix("[").removeSuffix("]")
        return value == "0.0.0.0" || value == "::" || value == "::0"
    }

    // 最多列出 6 个地址，其余以 `+N` 计数。
    private fun summarizeAddresses(lines: List<String>): String {
        // A candidate key is tried first, and a `c=` address only when the line is not a usable
        // candidate. Duplicates collapse, so eight distinct addresses render as the first six
        // followed by `,+2`.
        val addresses = lines.asSequence()
            .mapNotNull { buildCandidateKey(it) ?: connectionAddress(it) }
            .distinct()
            .toList()
        if (addresses.isEmpty()) return "none"
        val visible = addresses.take(6).joinToString(",")
        val remain = addresses.size - 6
        return if (remain > 0) "$visible,+${remain}" else visible
    }

    private fun String?.orUnknown(): String = this?.takeIf { it.isNotBlank() } ?: "unknown"

    /**
     * 生成 SDP 体积与摘要标识，用于诊断日志。
     *
     * - 去除每行首尾空白并过滤空行。
     * - 返回 `label summary: length=x, lines=y, media=..., codecs=..., direction=...`。
     * - 可选追加返回地址摘要（`, returnAddresses=p1,p2,...`）。
     */
    fun summarizeSdp(label: String, sdp: String?, includeAddresses: Boolean = false): String {
        val source = sdp.orEmpty()
        val lines = source.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val mediaTokens = lines.asSequence()
            .filter { it.startsWith("m=") }
            .map { it.removePrefix("m=").substringBefore(' ') }
            .filter { it.isNotBlank() }
            .distinct()
        val media = mediaTokens.joinToString("/").ifBlank { "none" }
        // Unlike CodecFilter, this reads rtpmap lines from every media section and keeps rtx and
        // similar entries. It uppercases the names and keeps at most eight distinct ones.
        val codecs = lines.asSequence()
            .filter { it.startsWith("a=rtpmap:") }
            .mapNotNull { it.substringAfter(' ', "").substringBefore('/').trim().ifEmpty { null } }
            .map { it.uppercase(Locale.ROOT) }
            .distinct()
            .take(8)
            .joinToString("/")
            .ifBlank { "none" }
        // Directions appear in this fixed order, not SDP order. Only exact `a=<direction>` lines
        // count, in any section.
        val directions = listOf("sendrecv", "sendonly", "recvonly", "inactive")
            .filter { direction -> lines.any { it == "a=$direction" } }
            .joinToString("/")
            .ifBlank { "unknown" }
        val addressSuffix = if (includeAddresses) {
            ", returnAddresses=${summarizeAddresses(lines)}"
        } else {
            ""
        }
        // length counts characters of the raw text, including blank lines and whitespace, while
        // lines counts only the non-empty trimmed lines.
        return "$label summary: length=${source.length}, lines=${lines.size}, media=$media, " +
            "codecs=$codecs, direction=$directions$addressSuffix"
    }
}
