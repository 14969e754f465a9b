package app.render

/** How a player target hands out its output; PROCESSING passes the frames through the render callbacks. */
enum class OutputMode { PROCESSING }
