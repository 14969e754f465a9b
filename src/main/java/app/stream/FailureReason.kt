package app.stream

/** Why a route confirm request gave no route. */
enum class FailureReason { REQUEST_FAILED, REQUEST_REJECTED, CHANNEL_UNCONFIGURED, INVALID_SOURCE, PROXY_UNAVAILABLE, INVALID_RESPONSE }
