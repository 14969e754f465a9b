package app.install

// Calls /resolve-open for one open attempt through [ApiClient.send]; there is no retry
// and no cache here.
class OpenResolver(
    baseUrl: String,
    private val appKey: String,
    private val client: ApiClient,
) {
    private val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Resolves [openToken] for the open attempt [openAttemptId] of [installationId].
     */
    @Throws(HttpException::class)
    fun resolveOpen(installationId: String?, openToken: String, openAttemptId: String): OpenResolution {
        val request = linkedMapOf(
            "appKey" to appKey,
            "installationId" to installationId,
            "openAttemptId" to openAttemptId,
            "openToken" to openToken,
        )
        val responseBody: String = try {
            client.send("${baseUrl}/resolve-open", StringBuilder().also { JsonCodec.writeValue(request, it) }.toString())
        } catch (error: HttpException) {
            // A 404 means /init has not registered the installation yet, so it is reported as
            // unavailable rather than as an HTTP error.
            if (error.statusCode == 404) {
                throw DegradedUnavailableException(
                    "installation not yet observed by /init",
                    error,
                )
            }
            throw error
        }
        // An unparseable or non-object body returns an unresolved result without error; only
        // IllegalArgumentException from parsing is absorbed.
        val root: Map<String, Any?>? = try { JsonCodec.parse(responseBody).let { if (it is Map<*, *>) @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) else null} } catch (_: IllegalArgumentException) { null }
        if (root == null) {
            return OpenResolution(false, emptyMap<String, String>(), null)
        }
        val status = root["status"] as? String
        // A missing status counts as not resolved.
        val openRetained = (status ?: "") == "RESOLVED"
        val params = ResultBuilder.toStringMap(root["params"])
        return OpenResolution(openRetained, params, root["degradedReason"] as? String)
    }

}

/** What /resolve-open answered: whether the open is resolved, its params and any degraded reason. */
data class OpenResolution(val openRetained: Boolean, val params: Map<String, String>, val degradedReason: String?)
