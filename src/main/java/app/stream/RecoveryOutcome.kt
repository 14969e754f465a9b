package app.stream

/** How a live recovery ended. */
enum class RecoveryOutcome { RECOVERED, FAILED }
