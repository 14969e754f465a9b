/*
 * Holds raw runtime and QoE-sample maps from a named source and parses both into typed configs
 * when constructed. defaults() yields empty maps tagged with the source "none".
 */
package app.stream

class PlayerConfig(
    val updatedAt: String?,
    val runtime: Map<String, Any?>,
    val qoeSample: Map<String, Any?>,
    val source: String,
    val origin: DcConfigOrigin? = null,
    val persistState: LogPersistState = LogPersistState.Absent(),
) {
    val headerSet: RemoteRuntimeConfig = RemoteRuntimeConfig.parse(runtime)
    val paramSet: DCRemoteQoESampleConfig = DCRemoteQoESampleConfig.fromMap(qoeSample)

    companion object {
        fun defaults(): PlayerConfig = PlayerConfig(updatedAt = null, runtime = emptyMap(), qoeSample = emptyMap(), source = "none")
    }
}
