package stream

/** Who manages the audio session. */
enum class SessionMode { SDK_MANAGED }
