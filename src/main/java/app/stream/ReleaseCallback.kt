package app.stream

/** One step of a native release: the stage it is reported under and the action it runs. */
data class ReleaseCallback(val stage: String, val action: () -> Unit)
