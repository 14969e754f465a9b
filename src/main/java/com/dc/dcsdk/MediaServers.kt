/*
 * Resolves a proxy URL's host to a numeric IP and rebuilds an address from the proxy's scheme,
 * that IP and the proxy's port. proxySetup builds a new request identity and passes it to
 * resolveRealIp. resolveRealIp trims the optional inputs, logs, rejects blank proxies and turns
 * any failure other than cancellation into null. resolveAddress does the URL parsing and the DNS
 * lookup. Both public entry points run on the IO dispatcher because the lookup blocks.
 */
package com.dc.dcsdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.stream.Logger
import app.stream.SdkRequestIdentity
import app.stream.SessionUtils
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 代理真实地址解析。
 */
object MediaServers {

    /**
     * 以 [context] 新建请求身份后解析真实地址。
     */
    suspend fun proxySetup(
        context: Context,
        proxy: String,
        mode: ProxyMode,
        vhost: String? = null,
        tokenSource: String? = null,
        limit: Int = 1,
    ): String? = withContext(Dispatchers.IO) {
        // Each call gets a fresh random session id, so no identity is shared between calls.
        val info = SessionUtils.createSessionInfo(context, UUID.randomUUID().toString(), null)
        resolveRealIp(
            proxy = proxy,
            mode = mode,
            vhost = vhost,
            tokenSource = tokenSource,
            info = info,
            limit = limit,
        )
    }

    /**
     * 解析真实地址：[proxy] 为空白时返回 null；解析异常时记录日志并返回 null。
     */
    suspend fun resolveRealIp(
        proxy: String,
        mode: ProxyMode,
        vhost: String? = null,
        tokenSource: String? = null,
        info: SdkRequestIdentity,
        limit: Int = 1,
    ): String? = withContext(Dispatchers.IO) {
        // Whitespace-only values become null, so blank and missing inputs are treated the same.
        val host = vhost?.trim()?.takeIf { it.isNotEmpty() }
        val token = tokenSource?.trim()?.takeIf { it.isNotEmpty() }

        Logger.debug(
            "ProxyAddressResolver",
            "开始解析真实IP, proxy=$proxy, mode=${mode.name}, vhost=${host ?: ""}, tokenSource=${if (token != null) "caller" else "generated"}",
        )

        if (proxy.isBlank()) {
            return@withContext null
        }

        try {
            resolveAddress(
                proxy = proxy,
                mode = mode,
                vhost = host,
                tokenSource = token,
                info = info,
                limit = limit,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it propagates through the coroutine instead of
            // being logged and turned into null.
            throw e
        } catch (e: Exception) {
            Logger.errorWithThrowable("ProxyAddressResolver", "解析异常: ${e.message}", e)
            null
        }
    }

    /**
     * 代理主机解析到的真实地址（前 [limit] 个中的第一个），带上代理的协议与端口；代理不是 http(s) 地址时为 null。
     */
    private fun resolveAddress(
        proxy: String,
        mode: ProxyMode,
        vhost: String?,
        tokenSource: String?,
        info: SdkRequestIdentity,
        limit: Int,
    ): String? {
        val url = proxy.trim().toHttpUrlOrNull() ?: return null
        // This is a blocking lookup, and an unknown host throws into resolveRealIp's handler. Only
        // the first address is used, and a limit below 1 is raised to 1.
        val address = InetAddress.getAllByName(url.host).take(limit.coerceAtLeast(1)).firstOrNull() ?: return null
        // IPv6 literals are bracketed so the port separator stays unambiguous, e.g. ::1 becomes
        // [::1].
        val host = address.hostAddress?.let { if (':' in it) "[$it]" else it } ?: return null
        return "${url.scheme}://$host:${url.port}"
    }
}
