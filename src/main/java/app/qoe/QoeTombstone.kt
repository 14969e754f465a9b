/*
 * Holds parsed crash-signal details and renders them as one space-separated line; thread and
 * signal always appear, other fields only when non-null.
 */
package app.qoe

data class QoeTombstone(
    val signalNumber: Int?,
    val signalName: String?,
    val scope: String?,
    val frames: List<String>,
    val site: String?,
    val threadName: String?,
    val signalCodeName: String?,
    val faultAddress: Long?,
    val cause: String?,
    val abortMessage: String?,
) {
    fun describe(): String = buildList {
        add("线程=${threadName ?: "?"}")
        // The name wins over the number; both null gives a question mark.
        val sig = signalName ?: signalNumber ?: "?"
        val code = signalCodeName?.let { "($it)" } ?: ""
        add("信号=$sig$code")
        // Unsigned hex, so high addresses do not print with a minus sign
        faultAddress?.let { add("故障地址=0x${java.lang.Long.toHexString(it)}") }
        cause?.let { add("原因=$it") }
        abortMessage?.let { add("中止信息=$it") }
    }.joinToString(" ")
}
