/*
 * Parses video codec names out of SDP text and decides whether two SDPs have a video codec in
 * common. sharesCodec calls parseVideoCodecs once per side and treats a null result as unknown. It
 * answers false only when both sides parsed and the first set is empty or the two sets are
 * disjoint.
 */
package app.stream

/**
 * 从 SDP 的 `m=video` 部分解析编码格式名称 (`a=rtpmap:<pt> <codec>[/<clock>][/<channels>]`)。
 *
 * 编码格式名称规范化为小写并按出现顺序收集。辅助格式 rtx/red/ulpfec/flexfec-03 被排除。
 *
 * 返回类型：
 * - 没有 `m=video` 部分：null（未知）。
 * - 任一 `m=video` 部分端口为 0 (`m=video 0 …`)：空集合。
 * - 否则：所有视频部分的编码格式集合（没有 rtpmap 行时为空）。
 */
internal object CodecFilter {
    private val SKIPPED_CODECS = setOf("rtx", "red", "ulpfec", "flexfec-03")

    fun parseVideoCodecs(sdp: String?): Set<String>? {
        if (sdp.isNullOrBlank()) return null

        var hasVideoSection = false
        var anyRejectedVideoSection = false
        val codecs = LinkedHashSet<String>()
        var inVideoSection = false

        for (rawLine in sdp.lineSequence()) {
            val line = rawLine.trim()
            when {
                line.startsWith("m=") -> {
                    inVideoSection = line.startsWith("m=video")
                    if (inVideoSection) {
                        hasVideoSection = true
                        // Splitting on single spaces puts the port at index 1. So `m=video 0
                        // UDP/TLS/RTP/SAVPF 96` makes the whole result an empty set, even if other
                        // video sections list codecs.
                        if (line.split(' ').getOrNull(1) == "0") anyRejectedVideoSection = true
                    }
                }
                inVideoSection && line.startsWith("a=rtpmap:") -> {
                    // For `a=rtpmap:96 VP8/90000` this yields `vp8`. A line without a space yields
                    // an empty name, which is dropped.
                    val name = line.substringAfter(' ', "").substringBefore('/').lowercase()
                    if (name.isNotEmpty() && name !in SKIPPED_CODECS) {
                        codecs.add(name)
                    }
                }
            }
        }

        return when {
            !hasVideoSection -> null
            anyRejectedVideoSection -> emptySet()
            else -> codecs
        }
    }

    /**
     * 返回两段 SDP 的视频编码格式集合是否相交。
     *
     * 边缘语义：
     * - 任一侧为 **null**（未知）：返回 **true**——未知从不阻塞。
     * - **第一侧为空集**：无共享编码格式 → false。
     */
    fun sharesCodec(first: String?, second: String?): Boolean {
        val leftCodecs = parseVideoCodecs(first) ?: return true
        val rightCodecs = parseVideoCodecs(second) ?: return true
        if (leftCodecs.isEmpty()) return false
        for (leftCodec in leftCodecs) {
            if (leftCodec in rightCodecs) return true
        }
        return false
    }
}
