package app.stream

/** Where an error happened; ErrorCodes maps error strings per scene. */
enum class ErrorScene { RTC, PUSH, PLAYBACK }
