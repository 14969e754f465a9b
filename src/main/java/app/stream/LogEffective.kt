package app.stream

/** Log persistence in effect from the remote config; UNSET when none applies. */
enum class LogEffective { ON, OFF, UNSET }
