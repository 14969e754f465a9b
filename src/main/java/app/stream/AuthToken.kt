package app.stream

/** The auth token one protocol attempt was made with. */
data class AuthToken(val value: String)
