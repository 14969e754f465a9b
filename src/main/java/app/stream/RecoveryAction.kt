/*
 * Enum of three values: an initial recovery request, an attempt's result, or terminal.
 */
package app.stream

enum class RecoveryAction { INITIAL_RECOVERY_REQUEST, RECOVERY_ATTEMPT_RESULT, TERMINAL }
