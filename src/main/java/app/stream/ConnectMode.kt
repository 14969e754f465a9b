package app.stream

/** The route mode a route confirm answers: play the source as it is, or through the sink node. */
enum class ConnectMode { PASSTHROUGH, SINK }
