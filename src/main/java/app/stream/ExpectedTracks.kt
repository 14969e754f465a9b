package app.stream

/** Which media tracks a live stream is expected to carry. */
enum class ExpectedTracks { AUDIO_VIDEO, AUDIO_ONLY, VIDEO_ONLY, UNKNOWN }
