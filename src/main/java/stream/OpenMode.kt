package stream

/** Whether a stream is opened for the first time or reopened. */
enum class OpenMode { KERNEL_OPEN, REOPEN }
