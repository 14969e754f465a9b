package stream

/** Why an audio route was refused. */
enum class RouteFailure { DEVICE_UNAVAILABLE, UNSUPPORTED }
