/*
 * Enum of two phases, initialization and runtime.
 */
package app.stream

enum class StallPhase { INITIALIZATION, RUNTIME }
