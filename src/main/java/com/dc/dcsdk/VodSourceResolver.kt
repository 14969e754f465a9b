/*
 * detectSourceType classifies a trimmed URL by a leading slash or by the scheme before the first
 * colon, ignoring case. parse pairs the trimmed URL with that type. resolve rejects UNKNOWN with
 * IllegalArgumentException and otherwise returns Resolved with the trimmed URL and neither file
 * nor proxy.
 */
package com.dc.dcsdk

import android.content.Context
import app.stream.StreamUtils
import java.io.File
import java.util.Locale

/**
 * 点播源的种类判断与解析。网络地址与本地路径都原样交给内核；解析结果可带下载文件与本地代理，
 * 调用方在放弃结果时负责删除与停止。
 */
object VodSourceResolver {
    enum class SourceType { LOCAL_PATH, FILE_URI, CONTENT_URI, ASSET, ANDROID_RESOURCE, NETWORK, UNKNOWN }

    class Source(val url: String, val type: SourceType)

    fun detectSourceType(url: String): SourceType {
        val value = url.trim()
        /**
         * Checked before the scheme, so "/a:b" is a local path despite its colon.
         */
        if (value.startsWith("/")) return SourceType.LOCAL_PATH
        return when (value.substringBefore(':', "").lowercase(Locale.ROOT)) {
            "http", "https" -> SourceType.NETWORK
            "file" -> SourceType.FILE_URI
            "content" -> SourceType.CONTENT_URI
            "asset" -> SourceType.ASSET
            "android.resource" -> SourceType.ANDROID_RESOURCE
            else -> SourceType.UNKNOWN
        }
    }

    /** 本机上的源（不经网络）。 */
    fun isPlayable(type: SourceType): Boolean = type != SourceType.NETWORK && type != SourceType.UNKNOWN

    /**
     * detectSourceType trims again, so the raw URL yields the same type.
     */
    fun parse(url: String): Source = Source(url.trim(), detectSourceType(url))

    /** 点播源按非直播处理。 */
    fun isLive(source: Source): Boolean = false

    fun protocolOf(source: Source): String = StreamUtils.protocolOf(source.url)

    /** 种类未知的地址解析失败；其余原样作为内核的数据源。 */
    fun resolve(context: Context, url: String, key: String, options: SourceOptions): ResolveResult {
        val source = parse(url)
        require(source.type != SourceType.UNKNOWN) { "unsupported vod url" }
        return ResolveResult.Resolved(source.url)
    }

    /** 打开网络源的超时（毫秒）。 */
    class SourceOptions(val connectTimeoutMs: Long, val readTimeoutMs: Long)
}

/**
 * Resolved extends this class; Proxy is nested in it but is not a subtype.
 */
sealed class ResolveResult {
    /** 本地代理：放弃结果时停止。 */
    class Proxy(val server: Server) {
        interface Server {
            fun stop()
        }
    }

    class Resolved(val path: String, val downloadedFile: File? = null, val proxy: Proxy? = null) : ResolveResult()
}
