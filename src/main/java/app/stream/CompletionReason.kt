package app.stream

/** Why a VOD playback completed; nothing in the tree builds a CompletionInfo yet, so only the end of the media is named. */
enum class CompletionReason { ENDED }
