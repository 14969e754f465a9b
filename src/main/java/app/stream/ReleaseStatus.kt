package app.stream

/** Outcome of a native release. */
enum class ReleaseStatus { SUCCESS, FAILED, TIMEOUT }
