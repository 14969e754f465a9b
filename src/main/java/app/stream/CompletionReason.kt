package app.stream

/** Why a VOD playback completed; CompletionInfo carries it and the VOD view sends its name. */
enum class CompletionReason { ENDED }
