/*
 * Builds playback addresses for HTTP (WHEP) and RTMP endpoints from a host, app and call id, and
 * formats them according to the media server type. NGINX nodes get path-style HTTP URLs, an
 * optional Host header with a matching public URL, and an RTMP tcUrl. Other server types get an
 * index/api URL with app and stream query parameters and no tcUrl. withAuth then appends the same
 * token query parameters to both the connection URL and the public URL of an HTTP route.
 */
package com.dc.dcsdk

import com.dc.dcsdk.MediaNode.MediaServerType
import app.stream.NativeUrlQuery
import token.EdgeToken
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal object RouteBuilder {

    /**
     * url is the address actually connected to; hostHeader is set only for NGINX routes whose
     * header value is not blank.
     */
    data class HttpRoute(
        val url: String,
        val hostHeader: String? = null,
        /**
         * 对外展示用的地址。
         *
         * 有 hostHeader 时由 hostHeader 拼接而成；否则与 url 相同。
         */
        val publicUrl: String = url,
    )

    /**
     * tcUrl is filled only for NGINX routes, through makeRtmpRoute.
     */
    data class RtmpRoute(
        val url: String,
        val tcUrl: String? = null,
    )

    /** 构造 WHEP 播放地址。 */
    fun buildWhepUrl(
        host: String,
        app: String,
        callId: String,
        serverType: MediaServerType,
    ): String = buildHttpUrl(host, app, callId, "whep", serverType)

    /** 构造 WHEP 路由。 */
    fun buildWhepRoute(
        host: String,
        hostHeader: String?,
        app: String,
        callId: String,
        serverType: MediaServerType,
    ): HttpRoute = buildHttpRoute(host, hostHeader, app, callId, "whep", serverType)

    /**
     * 通用 HTTP 路由构造。
     *
     * 仅 NGINX 使用 [hostHeader]：去除首尾空白后非空时作为 Host 头，
     * 并以它拼出 publicUrl；否则 publicUrl 与 url 相同。
     */
    fun buildHttpRoute(
        host: String,
        hostHeader: String?,
        app: String,
        callId: String,
        apiPath: String,
        serverType: MediaServerType,
    ): HttpRoute {
        /**
         * Non-NGINX servers ignore hostHeader and do not trim host, and publicUrl defaults to url.
         */
        if (serverType != MediaServerType.NGINX) {
            val url = buildHttpUrl(host, app, callId, apiPath, serverType)
            return HttpRoute(url = url)
        }

        // 真实连接地址：走 host
        val url = buildHttpUrl(host.trim(), app, callId, apiPath, serverType)

        /**
         * A blank header such as "  " becomes null, so hostHeader stays unset and publicUrl falls
         * back to url.
         */
        val publicHost = hostHeader?.trim()?.takeIf { it.isNotEmpty() }
        val wrkPublicUrl = publicHost?.let { buildHttpUrl(it, app, callId, apiPath, serverType) }

        return HttpRoute(
            url = url,
            hostHeader = publicHost,
            publicUrl = wrkPublicUrl ?: url,
        )
    }

    /** 构造 RTMP 路由。 */
    fun buildRtmpRoute(
        host: String,
        app: String,
        callId: String,
        serverType: MediaServerType,
        tcHostHeader: String?,
    ): RtmpRoute {
        val streamHost = host
        // A null tcHostHeader reuses the stream host; this header is not trimmed, unlike the one
        // in buildHttpRoute.
        val tcHost = tcHostHeader ?: streamHost
        return makeRtmpRoute(streamHost, tcHost, app, callId, serverType)
    }

    /** 构造 RTMP 播放地址与 tcUrl。 */
    private fun makeRtmpRoute(
        host: String,
        tcHost: String,
        app: String,
        callId: String,
        serverType: MediaServerType,
    ): RtmpRoute {
        val url = buildRtmpUrl(host, app, callId)
        // Only NGINX gets a tcUrl, and it points at the app without the call id.
        val tcUrl = if (serverType == MediaServerType.NGINX) {
            buildRtmpTcUrl(tcHost, app)
        } else {
            null
        }
        return RtmpRoute(url, tcUrl)
    }

    /** 构造 RTMP tcUrl。 */
    fun buildRtmpTcUrl(host: String, app: String): String = "rtmp://$host/${escapeUrlPath(app)}"

    /** 构造 RTMP 播放地址。 */
    fun buildRtmpUrl(host: String, app: String, callId: String): String {
        // escapeUrlPath replaces % before /, ? and #, so its own %2F output is not escaped again;
        // for example "a/b" becomes "a%2Fb".
        val encodedApp = escapeUrlPath(app)
        val encodedCallId = escapeUrlPath(callId)
        return "rtmp://$host/$encodedApp/$encodedCallId"
    }

    /** 拼接 HTTP 路由基础地址。 */
    private fun buildHttpUrl(
        host: String,
        app: String,
        callId: String,
        apiPath: String,
        serverType: MediaServerType,
    ): String {
        // HTTP paths use URLEncoder form encoding with %20 for spaces, which is stricter than the
        // escapeUrlPath used for RTMP.
        val encodedApp = urlEncodeComponent(app)
        val encodedCallId = urlEncodeComponent(callId)
        return when (serverType) {
            MediaServerType.NGINX -> {
                "http://$host/$apiPath/$encodedApp/$encodedCallId"
            }

            MediaServerType.ZLMEDIAKIT,
            MediaServerType.UNKNOWN,
            -> {
                NativeUrlQuery.withQueryParams(
                    "http://$host/index/api/$apiPath",
                    mapOf(
                        "app" to app,
                        "stream" to callId,
                    ),
                )
            }
        }
    }

    /** 对 URL 片段做 UTF-8 编码，空格编码为 %20。 */
    private fun urlEncodeComponent(value: String): String = URLEncoder
        .encode(value, StandardCharsets.UTF_8.toString())
        .replace("+", "%20")

    /** 拼接路由 query（已有 query 时用 `&` 拼接）。 */
    fun String.appendQuery(query: String): String {
        // A blank query returns the string unchanged; for example "u?a=1" with "b=2" gives
        // "u?a=1&b=2".
        if (query.isBlank()) return this
        val sep = if (contains("?")) "&" else "?"
        return this + sep + query
    }

    /** 对路径片段做保守转义，避免特殊字符破坏 RTMP 路由。 */
    private fun escapeUrlPath(value: String): String = value
        .replace("%", "%25")
        .replace("/", "%2F")
        .replace("?", "%3F")
        .replace("#", "%23")

    /** 附加媒体 token 鉴权 query 参数；无需鉴权时原样返回 [route]。 */
    fun withAuth(
        route: HttpRoute,
        authToken: String?,
        vhost: String?,
        host: MediaServerType,
    ): HttpRoute {
        // A null token yields a null expiry and a null edge token; when buildParams returns null,
        // no auth is added and the route is returned as is.
        val parsedToken = authToken?.let { EdgeToken.parse(it) }
        val authParams = TokenParamBuilder.buildParams(
            LiveEdgeAuthRequest(
                nodeSource = host,
                vhost = vhost,
                expireTimeSec = parsedToken?.expireTimeSec(),
                edgeToken = parsedToken?.edgeToken(),
            ),
        ) ?: return route
        // Both url and publicUrl get the same params, so the shown address carries the same auth;
        // hostHeader is kept unchanged.
        return route.copy(
            url = NativeUrlQuery.withQueryParams(route.url, authParams),
            publicUrl = NativeUrlQuery.withQueryParams(route.publicUrl, authParams),
        )
    }
}
