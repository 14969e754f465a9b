/*
 * Parses the runtime log_persist and log_persist_level entries of a payload into one of four
 * states, each carrying the parsed level or null; bad input is logged as a warning rather than
 * thrown.
 */
package app.stream

sealed interface LogPersistState {
    val level: LogLevel?

    data class On(override val level: LogLevel?) : LogPersistState
    data class Off(override val level: LogLevel?) : LogPersistState
    data class Invalid(override val level: LogLevel?) : LogPersistState
    data class Absent(override val level: LogLevel? = null) : LogPersistState

    companion object {
        fun parse(payload: Map<String, Any?>): LogPersistState {
            val rawLevel = payload["log_persist_level"]
            // A non-string or unparseable level becomes null, and the warning below fires only
            // when the key is actually present.
            val level = (rawLevel as? String)?.let(LogLevel.FACTORY::parse)
            if (rawLevel != null && level == null) {
                Logger.warn("SDKLogPersist", "runtime.log_persist_level invalid ($rawLevel), keep current level")
            }

            // A missing or null log_persist yields Absent, yet a valid level is still passed on.
            val rawPersist = payload["log_persist"] ?: return Absent(level)
            val enabled = rawPersist as? Boolean ?: run {
                Logger.warn(
                    "SDKLogPersist",
                    "runtime.log_persist has unexpected type ${rawPersist::class.java.simpleName}, keep current state",
                )
                return Invalid(level)
            }
            if (!enabled) return Off(level)
            if (level == null) {
                Logger.warn("SDKLogPersist", "runtime.log_persist=true without valid log_persist_level, keep current level")
            }
            return On(level)
        }
    }
}
