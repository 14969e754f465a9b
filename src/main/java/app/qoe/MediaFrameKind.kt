package app.qoe

/** The kind of a first rendered frame. */
enum class MediaFrameKind { VIDEO, AUDIO }
