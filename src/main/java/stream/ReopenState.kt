package stream

/** Where StreamOpenWatchdog stands in opening a stream and reopening it once. */
enum class ReopenState { IDLE, AWAIT_KERNEL_OPEN, AWAIT_KERNEL_FRAME, AWAIT_REOPEN_FRAME, SUCCEEDED, EXHAUSTED }
