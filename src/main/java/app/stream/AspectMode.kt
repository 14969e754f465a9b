package app.stream

/** How the video is scaled into its view. */
enum class AspectMode { NONE, ASPECT_FIT, ASPECT_FILL }
