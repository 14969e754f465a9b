package app.stream

internal class PlayerConfig(
    val endpoint: String?,
    val headers: Map<String, String>,
    val params: Map<String, String>,
    val method: String,
    val retryPolicy: DcConfigOrigin? = null,
    val timeout: LogPersistState = LogPersistState.AbsentState(),
) {
    /**
     * Both sets are parsed once, when the config is constructed.
     */
    val headerSet: RemoteRuntimeConfig = RemoteRuntimeConfig.PARSER.parse(headers)
    val paramSet: RemoteQoeSampleConfig = RemoteQoeSampleConfig.parse(params)

    companion object {
        // No endpoint, empty headers and params, method "none".
        fun defaults(): PlayerConfig = PlayerConfig(endpoint = null, headers = emptyMap(), params = emptyMap(), method = "none")
    }
}
