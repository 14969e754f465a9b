/*
 * Describes a decoder by implementation name and a nullable hardware flag.
 */
package app.rtc.stats

data class RtcInboundDecoderInfo(
    val implementation: String?,
    val isHardware: Boolean?
)
