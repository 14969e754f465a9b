/*
 * Builds the /init request from an AttributionRecord snapshot and posts it as JSON through
 * ApiClient. The parsed reply becomes FetchOptions. The companion converts FetchOptions to and
 * from the same JSON keys.
 */
package app.install

/** The /init client: sends the attribution snapshot and reads the install result. */
internal class AttributionClient(baseUrl: String, private val appKey: String, private val client: ApiClient) {
    /**
     * Trailing slashes are cut so that "x/" and "x" both give "x/init".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /** The parameters carry [AttributionRecord]'s names, in its order. */
    fun initialize(
        installId: String,
        appKey: String,
        deviceId: String,
        referrer: String?,
        staticChannelDisclosureToken: String?,
        installReferrer: AttributionInfo?,
        sdkVersion: String?,
        oaid: ClipMatchResult?,
    ): FetchOptions {
        val body = AttributionAttemptStore.snapshotMap(
            AttributionRecord(1, installId, deviceId, appKey, referrer, staticChannelDisclosureToken, installReferrer, sdkVersion, oaid),
        )
        // Overwrites any appKey the snapshot holds with the constructor's key, so the appKey
        // parameter does not decide this field.
        body["appKey"] = this.appKey
        body["sdkVersion"] = "0.6.39"
        val text = client.send("$baseUrl/init", StringBuilder().also { JsonCodec.writeValue(body, it) }.toString())
        // parseMapResponse is given the "init" label along with the reply text.
        return fromJson(ResultBuilder.parseMapResponse(text, "init"))
    }

    companion object {
        /**
         * A flag is true only when the JSON value is exactly true; a missing flag or the string
         * "true" gives false. registerAttempt becomes a TokenClickPair only when both envelope and
         * registrationToken are strings.
         */
        fun fromJson(json: Map<*, *>): FetchOptions = FetchOptions(
            json["matched"] == true,
            ResultBuilder.toStringMap(json["params"]),
            json["isReinstall"] == true,
            json["shareId"] as? String,
            (json["registerAttempt"] as? Map<*, *>)?.let { attempt ->
                val date = attempt["envelope"] as? String
                val hour = attempt["registrationToken"] as? String
                if (date != null && hour != null) TokenClickPair(date, hour) else null
            },
            json["retryable"] == true,
        )

        /**
         * Writes the same keys fromJson reads, so a result survives a round trip. A null
         * registerAttempt is written as null, and linkedMapOf keeps this key order.
         */
        fun toJson(result: FetchOptions): Map<String, Any?> = linkedMapOf(
            "matched" to result.matched,
            "params" to result.params,
            "isReinstall" to result.isReinstall,
            "shareId" to result.shareId,
            "registerAttempt" to result.registerAttempt?.let {
                linkedMapOf("envelope" to it.envelope, "registrationToken" to it.registrationToken)
            },
            "retryable" to result.retryable,
        )
    }
}
