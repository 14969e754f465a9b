/*
 * Enum of four actions: two resume kinds, record an intent, or ignore.
 */
package app.stream

enum class PlaybackAction { RESUME_PAUSED, RESUME_PENDING, RECORD_INTENT, IGNORE }
