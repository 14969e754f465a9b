package app.stream

/** Local log switch as written to the boot state files. */
enum class LogSwitch(val wireName: String) { ON("on"), OFF("off") }
