package app.stream

import okhttp3.Request

data class SdkRequestIdentity(
    val protocolVersion: Int,
    val requestId: String,
    val sdkChannel: String,
    val installId: String,
    val appPackage: String,
    val platform: String,
    val sdkVersion: String,
    val deviceModel: String,
    val osVersion: String,
) {
    /**
     * Every value except protocolVersion goes through truncateAscii. mapOf keeps insertion order,
     * so headers are added in this order.
     */
    fun toHeaderMap(): Map<String, String> = mapOf(
        "protocol_version" to protocolVersion.toString(),
        "request_id" to requestId.truncateAscii(),
        "sdk_channel" to sdkChannel.truncateAscii(),
        "install_id" to installId.truncateAscii(),
        "app_package" to appPackage.truncateAscii(),
        "platform" to platform.truncateAscii(),
        "sdk_version" to sdkVersion.truncateAscii(),
        "device_model" to deviceModel.truncateAscii(),
        "os_version" to osVersion.truncateAscii()
    )

    fun addHeaders(builder: Request.Builder): Request.Builder {
        // The same builder is returned so calls can be chained.
        toHeaderMap().forEach { (name, value) -> builder.header(name, value) }
        return builder
    }
}
