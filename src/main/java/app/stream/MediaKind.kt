package app.stream

/** What a VOD URL serves, as the playback cache decides from its path and Content-Type. */
enum class MediaKind { HLS, MP4, UNKNOWN, UNSUPPORTED }
