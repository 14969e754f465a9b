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
     * Resolves [openToken] for the open attempt [openAttemptId] of [installationId]; true when the
     * server answers RESOLVED.
     */
    @Throws(HttpException::class)
    fun resolveOpen(installationId: String?, openToken: String, openAttemptId: String): Boolean {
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
        // An unparseable or non-object body returns false without error; only
        // IllegalArgumentException from parsing is absorbed.
        val root: Map<String, Any?>? = try { JsonCodec.parse(responseBody).let { if (it is Map<*, *>) @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) else null} } catch (_: IllegalArgumentException) { null }
        if (root == null) {
            emptyMap<String, String>()
            return false
        }
        val status = root["status"] as? String
        // A missing status counts as not resolved.
        val openRetained = (status ?: "") == "RESOLVED"
        val params = ResultBuilder.toStringMap(root["params"])
        root["degradedReason"]
        return openRetained
    }

}
