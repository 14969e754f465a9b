package app.stream

/** The host's local log switch; UNSET until the host sets it. */
enum class LocalLogState { ON, OFF, UNSET }
