/*
 * Holds the remote media endpoint read from an RTC stats snapshot and turns it back into report
 * params under the same keys it was read from.
 */
package app.qoe

import app.rtc.stats.RtcStatsCollector

internal data class QoeMediaEndpoint(
    val routeNodeHost: String?,
    val remoteIp: String?,
    val remotePort: Int?,
    val transport: String?,
    val source: String?
) {
    /**
     * Drops null fields, so the map holds only keys that have values. The non-null assertion
     * cannot fail after the filter.
     */
    fun toParamMap(): Map<String, Any> {
        return mapOf(
            "routeNodeHost" to routeNodeHost,
            "mediaRemoteIp" to remoteIp,
            "mediaRemotePort" to remotePort,
            "mediaTransport" to transport,
            "endpointSource" to source
        ).filterValues { it != null }.mapValues { it.value!! }
    }

    companion object {
        /**
         * Values of the wrong type become null. Returns null when remoteIp and routeNodeHost are
         * both null or blank, for example when only a port and a transport are present.
         */
        fun fromParams(stats: RtcStatsCollector.RtcStatsSnapshot): QoeMediaEndpoint? {
            val params = stats.extras
            val endpoint = QoeMediaEndpoint(
                routeNodeHost = params["routeNodeHost"] as? String,
                remoteIp = params["mediaRemoteIp"] as? String,
                remotePort = (params["mediaRemotePort"] as? Number)?.toInt(),
                transport = params["mediaTransport"] as? String,
                source = params["endpointSource"] as? String
            )
            return endpoint.takeUnless {
                it.remoteIp.isNullOrBlank() && it.routeNodeHost.isNullOrBlank()
            }
        }
    }
}
