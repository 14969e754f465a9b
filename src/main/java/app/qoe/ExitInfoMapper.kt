/*
 * Turns an Android ApplicationExitInfo reason, plus an optional crash record from the uncaught
 * handler, into a flat attribute map that describes how the previous process ended. buildExitInfo
 * gets its label from reasonName. It lets a matching crash record override that label, then adds
 * fields that depend on the final reason: error domain, name, code and scope. clampErrorName
 * shortens exception names for that map, and formatSessionLog turns any attribute map into one log
 * line.
 */
package app.qoe

import android.app.ApplicationExitInfo

internal object ExitInfoMapper {
    /**
     * Reasons not listed here, REASON_SIGNALED among them, all become SYSTEM_KILLED, so
     * buildExitInfo's signaled branch sees reason SYSTEM_KILLED.
     */
    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_KILLED"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "APP_UPDATED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
        ApplicationExitInfo.REASON_EXIT_SELF -> "APP_EXIT"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        else -> "SYSTEM_KILLED"
    }

    /**
     * Names of 64 characters or fewer pass through unchanged. Longer names are first cut at the
     * first '$', which drops a nested-class suffix, and then limited to 64 characters.
     */
    fun clampErrorName(raw: String): String {
        if (raw.length <= 64) return raw
        return raw.substringBefore('$').take(64)
    }

    /**
     * Each entry is written as key=value and separated by single spaces after a fixed prefix that
     * carries the session id, and a null value prints as "null". An empty map leaves only the
     * prefix, with a trailing space.
     */
    fun formatSessionLog(sessionId: String, attributes: Map<String, Any?>): String {
        return attributes.entries.joinToString(
            prefix = "上次进程异常退出 session=$sessionId ",
            separator = " ",
        ) { (key, value) -> "$key=$value" }
    }

    fun buildExitInfo(
        draft: AbandonedQoeSession,
        exit: QoeProcessExit?,
        crash: CrashReport?,
    ): Map<String, Any?> {
        // This is null when there is no exit record, and the correlation rule below treats that
        // the same as a system-reported Java crash.
        val actualReason = exit?.reason?.let(::reasonName)
        // A recorded crash counts unless the system reports a native crash or ANR;
        // for other exit reasons it must precede the exit by at most ten seconds.
        val crashCorrelated = crash != null && when (actualReason) {
            "NATIVE_CRASH", "ANR" -> false
            "JAVA_CRASH", null -> true
            else -> exit != null &&
                (exit.timestampMs - crash.timestampMs) in 0L..10_000L
        }
        // For example, an exit at 5000 ms with reason LOW_MEMORY and a crash at 1000 ms differ by
        // 4000 ms, so the crash correlates and the reason becomes JAVA_CRASH.
        val reason = when {
            crashCorrelated -> "JAVA_CRASH"
            actualReason != null -> actualReason
            else -> "UNKNOWN"
        }
        return buildMap {
            put("reason", reason)
            val phase = draft.stage?.name
            if (phase != null) put("phase", phase)
            put(
                "classificationSource",
                when {
                    // When the system label agrees with the final reason, the source is the
                    // system. This includes REASON_UNKNOWN, which gives "UNKNOWN". NONE is reached
                    // only when there is neither an exit record nor a correlated crash.
                    actualReason == reason -> "SYSTEM_EXIT_INFO"
                    crashCorrelated -> "UNCAUGHT_HANDLER"
                    else -> "NONE"
                },
            )

            // The crash code is used only for a correlated Java crash. Native crashes and ANRs
            // take the site from the tombstone or the ANR details.
            val code = when (reason) {
                "JAVA_CRASH" -> if (crashCorrelated) crash?.code else null
                "NATIVE_CRASH" -> exit?.tombstone?.site
                "ANR" -> exit?.anr?.site
                else -> null
            }
            // If no site or crash code is found but an exit record exists, the raw integer reason
            // is stored under "code" instead.
            if (code != null) {
                put("code", FrameFormatter.INSTANCE.truncate(code))
            } else if (exit != null) {
                put("code", exit.reason)
            }

            (exit?.timestampMs ?: if (crashCorrelated) crash?.timestampMs else null)?.let { endTs ->
                put("costMs", (endTs - draft.startTs).coerceAtLeast(0))
            }

            // crashCorrelated already implies a non-null crash and a JAVA_CRASH reason. The extra
            // checks let the compiler smart-cast crash.
            if (reason == "JAVA_CRASH" && crash != null && crashCorrelated) {
                put("nativeErrorDomain", "JAVA")
                put("nativeErrorName", clampErrorName(crash.exceptionName))
                put("failureScope", if (crash.isSdk) "SDK" else "APP")
            } else if (reason == "NATIVE_CRASH" && exit != null) {
                val tombstone = exit.tombstone
                // The tombstone's signal number wins. Otherwise a positive exit status is read as
                // the signal, and zero or a negative value leaves the signal null.
                val signal = tombstone?.signalNumber ?: exit.status.takeIf { it > 0 }
                put("nativeErrorDomain", "SIGNAL")
                (tombstone?.signalName ?: signal?.let(SignalNameLookup::nameOf))
                    ?.let { put("nativeErrorName", it) }
                signal?.let { put("nativeCode", it) }
                tombstone?.scope?.let { put("failureScope", it) }
            } else if (exit != null && exit.reason == ApplicationExitInfo.REASON_SIGNALED && exit.status > 0) {
                put("nativeErrorDomain", "SIGNAL")
                SignalNameLookup.nameOf(exit.status)?.let { put("nativeErrorName", it) }
                put("nativeCode", exit.status)
            } else {
                // ANR details set failureScope only when the final reason is still ANR. A crash
                // that overrides the reason suppresses it.
                exit?.anr?.let { anr ->
                    if (reason == "ANR") {
                        put("failureScope", anr.scope)
                    }
                }
                // For a self-initiated exit, the process exit status is stored as the code.
                if (reason == "APP_EXIT" && exit != null) {
                    put("nativeErrorDomain", "EXIT")
                    put("nativeCode", exit.status)
                }
            }
        }
    }
}
