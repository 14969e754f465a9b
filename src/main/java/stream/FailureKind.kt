package stream

/** Which recovery a failed stream open calls for. */
enum class FailureKind { IGNORE, REMEDY_FAILURE, RUNTIME_POLICY }
