package app.stream

/**
 * SDK log level. [level] is Logger's scale (1 debug .. 4 error); OFF is 5, so nothing passes.
 */
enum class LogLevel(val level: Int, val wireName: String) {
    OFF(5, "off"),
    ERROR(4, "error"),
    WARNING(3, "warning"),
    INFO(2, "info"),
    DEBUG(1, "debug");

    val label: String get() = wireName

    fun toRtmpLevel(): Int = LogLevelMapper.rtmpLevelOf(this)

    companion object FACTORY {
        fun parse(value: String): LogLevel? = entries.firstOrNull { it.wireName.equals(value.trim(), true) }
    }
}
