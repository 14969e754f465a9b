/*
 * Keeps QoE session records and the last crash report in SharedPreferences, with one pair of
 * preference files per process. Each session is a JSON string keyed by sessionId. Every
 * read-modify-write of a session runs under sessionLock, so concurrent seq and stage updates
 * cannot overwrite each other; the crash methods take no lock. saveSession must create a record
 * first, because the update methods return silently when no record exists.
 */
package app.qoe

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import org.json.JSONObject

class SessionStore(context: Context) : EventSink {
    companion object {
        /**
         * Tries the platform process name first: Application.getProcessName on API 28 and later,
         * otherwise the running-process entry whose pid matches this process. It then tries the
         * manifest process name and finally the package name, skipping null or blank results at
         * each step.
         */
        fun resolveProcessName(context: Context): String {
            val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching { Application.getProcessName() }.getOrNull()
            } else {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                    as? ActivityManager
                runCatching {
                    activityManager?.runningAppProcesses
                        ?.firstOrNull { it.pid == Process.myPid() }
                        ?.processName
                }.getOrNull()
            }
            return processName?.takeIf { !it.isBlank() }
                ?: context.applicationInfo.processName
                    ?.takeIf { it.isNotBlank() }
                ?: context.packageName
        }
    }

    /**
     * Makes each session method's get, deserialize and put sequence atomic within this instance.
     */
    private val sessionLock = Any()

    // Preference files are kept separate for each process.
    private val processKey = resolveProcessName(context)
        .hashCode()
        .toUInt()
        .toString(16)

    /**
     * A process name whose hashCode is -1 gives the key ffffffff, so its files are
     * dc_qoe_sessions_ffffffff and dc_qoe_crash_ffffffff.
     */
    private val sessionPrefs = context.applicationContext
        .getSharedPreferences("dc_qoe_sessions_$processKey", Context.MODE_PRIVATE)

    private val crashPrefs = context.applicationContext
        .getSharedPreferences("dc_qoe_crash_$processKey", Context.MODE_PRIVATE)

    /**
     * Only raises reservedThroughSeq; a lower or equal seq, or an unknown session, is a no-op.
     * commit writes synchronously, so the new value is on disk when the call returns.
     */
    override fun reserveThroughSeq(sessionId: String, seq: Int) {
        synchronized(sessionLock) {
            sessionPrefs.getString(sessionId, null)
                ?.let { deserializeSession(it) }
                ?.takeIf { seq > it.reservedThroughSeq }
                ?.let {
                    sessionPrefs.edit()
                        .putString(sessionId, serializeSession(it.copy(reservedThroughSeq = seq)))
                        .commit()
                }
        }
    }

    /**
     * Both counters move to the larger value, so an out-of-order seq never lowers them; e.g.
     * latestSeq 7 with seq 5 stays 7. apply writes in the background.
     */
    override fun updateLatestSeq(sessionId: String, seq: Int) {
        synchronized(sessionLock) {
            val s = sessionPrefs.getString(sessionId, null)
                ?.let { deserializeSession(it) }
                ?: return
            sessionPrefs.edit()
                .putString(sessionId, serializeSession(s.copy(
                    latestSeq = maxOf(s.latestSeq, seq),
                    reservedThroughSeq = maxOf(s.reservedThroughSeq, seq))))
                .apply()
        }
    }

    override fun removeSession(sessionId: String) {
        synchronized(sessionLock) {
            sessionPrefs.edit().remove(sessionId).apply()
        }
    }

    override fun saveCrash(report: CrashReport) {
        crashPrefs.edit().putString("last_java_crash", report.toJson().toString()).commit()
    }

    override fun takeLastCrash(): CrashReport? {
        val raw = crashPrefs.getString("last_java_crash", null) ?: return null
        // The stored report is cleared before it is parsed, so a second call returns null.
        crashPrefs.edit().remove("last_java_crash").apply()
        return CrashReport.fromJson(raw)
    }

    override fun listSessions(): List<AbandonedQoeSession> = synchronized(sessionLock) {
        // Entries that are not strings or fail to deserialize are skipped instead of failing the
        // whole list.
        sessionPrefs.all.values.mapNotNull { (it as? String)?.let(::deserializeSession) }
    }

    override fun updateStage(sessionId: String, stage: SessionState) {
        synchronized(sessionLock) {
            sessionPrefs.getString(sessionId, null)
                ?.let { deserializeSession(it) }
                ?.takeIf { it.stage != stage }
                ?.let {
                    sessionPrefs.edit()
                        .putString(sessionId, serializeSession(it.copy(stage = stage)))
                        .apply()
                }
        }
    }

    override fun saveSession(session: AbandonedQoeSession) {
        // Passes this store to CrashReporter.INSTANCE.install on every save, and stamps the record
        // with the current pid, replacing the caller's value.
        CrashReporter.INSTANCE.install(this)
        synchronized(sessionLock) {
            sessionPrefs.edit()
                .putString(session.sessionId, serializeSession(session.copy(pid = Process.myPid())))
                .commit()
        }
    }

    internal fun serializeSession(session: AbandonedQoeSession): String = JSONObject()
        .put("sessionId", session.sessionId)
        .put("sessionType", session.sessionType.name)
        .put("startTs", session.startTs)
        .put("latestSeq", session.latestSeq)
        .put("reservedThroughSeq", session.reservedThroughSeq)
        .put("pid", session.pid)
        .put("stage", session.stage?.name)
        .toString()

    /**
     * A record without reservedThroughSeq falls back to latestSeq, and both are clamped to at
     * least -1. A missing sessionId or startTs, or an unknown sessionType, makes the call return
     * null.
     */
    internal fun deserializeSession(s: String): AbandonedQoeSession? = runCatching {
        val o = JSONObject(s)
        AbandonedQoeSession(
            sessionId = o.getString("sessionId"),
            sessionType = SessionType.valueOf(o.getString("sessionType")),
            startTs = o.getLong("startTs"),
            latestSeq = o.optInt("latestSeq", -1).coerceAtLeast(-1),
            reservedThroughSeq = o.optInt("reservedThroughSeq", o.optInt("latestSeq", -1)).coerceAtLeast(-1),
            pid = o.optInt("pid", 0),
            stage = SessionState.fromName(o.optString("stage")))
    }.getOrNull()
}
