package app.stream

/** Whether progress evidence can see frames presented on the current surface, or only decoded. */
enum class SurfaceCapability { PRESENTATION, DECODE_ONLY }
