package stream

/** One prepare of a VOD player: its generation and the URL it plays. */
class VodSession(val generation: Long, val url: String)
