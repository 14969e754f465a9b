package token

/** An edge auth token as the caller passed it; only the token itself is carried, no expiry. */
class EdgeToken private constructor(private val token: String) {
    fun edgeToken(): String = token

    fun expireTimeSec(): Long? = null

    companion object {
        /** A blank token gives null. */
        fun parse(raw: String): EdgeToken? = raw.trim().takeIf { it.isNotEmpty() }?.let(::EdgeToken)
    }
}
