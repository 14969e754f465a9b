/*
 * Captures an uncaught exception as a record. fromThrowable builds it from the stack trace, toJson
 * writes it with short keys, and fromJson reads those same keys back.
 */
package app.qoe

import org.json.JSONObject

/**
 * The last uncaught Java exception of a process, stored by CrashReporter and read on the next
 * start to explain a session the process left open. The site is kept only for SDK frames.
 */
data class CrashReport(
    val pid: Int,
    val timestampMs: Long,
    val threadName: String?,
    val exceptionName: String,
    val code: String?,
    val isSdk: Boolean,
    val stackTrace: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("pid", pid)
        .put("ts", timestampMs)
        .put("thread", threadName)
        .put("exception", exceptionName)
        .put("code", code)
        .put("sdk", isSdk)
        .put("stack", stackTrace)

    companion object FACTORY {
        fun fromThrowable(throwable: Throwable, pid: Int, timestampMs: Long, threadName: String?): CrashReport {
            val trace = throwable.stackTrace
            val frames = trace.map { it.className + "." + it.methodName }
            val scope = StackFrameClassifier.INSTANCE.classifyFrames(frames)
            val index = StackFrameClassifier.INSTANCE.firstNonPlatformFrameIndex(frames)
            // frames is mapped one-to-one from trace, so the same index pairs a frame name with
            // its source line number.
            val site = if (scope == "SDK") FrameFormatter.INSTANCE.withFrameIndex(frames[index], trace[index].lineNumber) else null
            return CrashReport(pid, timestampMs, threadName, throwable.javaClass.name, site, scope == "SDK", throwable.stackTraceToString())
        }

        // Malformed JSON or a missing pid, ts or exception gives null instead of throwing. A
        // missing sdk reads as false, and a missing thread or code stays null.
        fun fromJson(raw: String): CrashReport? = runCatching {
            val o = JSONObject(raw)
            CrashReport(
                o.getInt("pid"),
                o.getLong("ts"),
                o.optString("thread").takeIf { o.has("thread") },
                o.getString("exception"),
                o.optString("code").takeIf { o.has("code") },
                o.optBoolean("sdk"),
                o.optString("stack"),
            )
        }.getOrNull()
    }
}
