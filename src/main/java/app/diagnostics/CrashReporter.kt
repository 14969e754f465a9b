/*
 * Detects on startup whether the previous run of this process ended in a crash, using Android's
 * historical exit reasons on API 30+, writes a text report for it, and keeps one pending incident
 * in private SharedPreferences until the upload side reports that file as uploaded. init posts the
 * check to one background HandlerThread. checkPreviousRun calls recordIncident, stores the
 * returned incident as JSON, then calls SdkManager.resume and schedules retries while an incident
 * is pending. loadIncident is the shared read path: every public query and retry goes through it,
 * and it drops the stored incident once FreshnessChecker rejects it. clearIfUploaded removes the
 * incident when its relative report path appears in an uploaded list.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import app.stream.Logger
import app.stream.LocalLogManager
import app.stream.SdkManager
import app.qoe.TombstoneDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 崩溃信息采集：
 *
 * 进程死亡后无法执行代码，崩溃信息只能在下次启动时感知，
 * 因此崩溃一律视为**前次运行的事件**。
 *   · Android：App Exit Info（API 30+，
 *     [ActivityManager.getHistoricalProcessExitReasons] 解析）。
 *
 * 流程：
 *   1. init：在后台线程检查上次退出
 *   2. checkPreviousRun → [recordIncident]：取最近一次未处理的退出记录，
 *      写进程内日志目录的 `crash/` 子目录。
 *   3. checkPreviousRun：侦测到 incident → 持久化 → [SdkManager.resume] → 按间隔补重试
 *   4. 上传成功 → [clearIfUploaded] 清除 incident
 */
object CrashReporter {
    /**
     * Set once by init and null until then, so getPreferences returns null and every query returns
     * early or null before init.
     */
    @Volatile
    private var appContext: Context? = null

    private val initialized = AtomicBoolean(false)

    /**
     * Created on first access, which is the post in init, so the background thread starts only
     * after init has passed its guard.
     */
    private val handler by lazy { createHandlerThread() }

    /** 补重试间隔 */
    private val RETRY_DELAYS_MS = longArrayOf(60_000L, 180_000L, 600_000L)

    /**
     * 入口（只生效一次）：记录 applicationContext，并在后台线程检查上次退出
     */
    fun init(context: Context) {
        // Only the first call goes on; later calls are ignored, even with a different context.
        if (!initialized.compareAndSet(false, true)) return

        appContext = context.applicationContext

        handler.post { runInitialCheck() }
    }

    private fun runInitialCheck() {
        // Any exception from the check is caught and logged so it does not escape the handler
        // callback.
        runCatching { checkPreviousRun() }.onFailure { Logger.warn("DCCrash", "[Crash] 检查上次退出失败: $it") }
    }

    /** 侦测前次运行 incident：写入持久化记录 / 触发首次尝试，有 incident 才补重试 */
    private fun checkPreviousRun() {
        val ctx = appContext ?: return

        val prefs = getPreferences() ?: return

        // A newly found exit is stored with commit, a synchronous write, and replaces any incident
        // left under the same key by an earlier launch.
        recordIncident(ctx, prefs)?.let { incident ->
            prefs.edit().putString(KEY_INCIDENT, incident.toJson()).commit()

            Logger.warn(
                "DCCrash",
                "[Crash] previous run crashed: ${incident.type} ts=${incident.timestampMs} report=${incident.file}"
            )
        }

        // 仍有待上传的 incident：立即恢复上传，并按间隔补重试
        if (loadIncident() != null) {
            // Runs whether the incident was found just now or left over from an earlier launch,
            // since loadIncident reads the stored value.
            SdkManager.resume()
            // Each delay is measured from this post, not from the previous retry, so retries run
            // about 1, 3 and 10 minutes after the check; each one re-reads the incident and does
            // nothing if it was cleared.
            for (delay in RETRY_DELAYS_MS) handler.postDelayed({ retryPendingUpload() }, delay)
        }
    }

    /**
     * 上传完成回调：崩溃报告在已上传列表里则清除标记，并恢复上传
     */
    fun clearIfUploaded(files: List<String>) {
        val incident = loadIncident() ?: return

        // Matching is exact string equality against the stored relative path built in
        // recordIncident.
        if (incident.file !in files) return

        // commit is synchronous, so the key is gone before resume is called.
        getPreferences()?.edit()?.remove(KEY_INCIDENT)?.commit()

        Logger.info("DCCrash", "[Crash] 崩溃报告已上传，清除标记 ${incident.type} ts=${incident.timestampMs}")
        SdkManager.resume()
    }

    /** 补重试：仍有 incident 时恢复上传 */
    private fun retryPendingUpload() {
        if (loadIncident() == null) return

        SdkManager.resume()
    }

    /** 待上传崩溃概要 (type, timestampMs)，无则 null */
    fun getIncidentSummary(): Pair<String, Long>? {
        val incident = loadIncident() ?: return null

        return Pair(incident.type, incident.timestampMs)
    }

    /** incident 的崩溃时间（epoch 毫秒）；无 → null */
    fun getIncidentTimestamp(): Long? = loadIncident()?.timestampMs

    /**
     * Returns null when there are no preferences, no stored value, or JSON that
     * CrashIncident.fromJson rejects; a stored incident judged stale is removed here, so callers
     * never see it again.
     */
    private fun loadIncident(): CrashIncident? {
        val prefs = getPreferences() ?: return null
        val incident = CrashIncident.fromJson(prefs.getString(KEY_INCIDENT, null) ?: return null) ?: return null

        val dir = getCrashDirectory()
        // Resolves against the log directory's parent, which matches the relative path built in
        // recordIncident.
        val reportExists = dir != null && File(dir, incident.file).isFile

        // dir == null 时视为新鲜，不删除
        if (dir != null && !FreshnessChecker.instance.isFresh(incident, System.currentTimeMillis(), reportExists)) {
            // apply writes to disk asynchronously, but the in-memory preferences already lack the
            // key for the next read.
            prefs.edit().remove(KEY_INCIDENT).apply()

            Logger.info("DCCrash", "[Crash] 崩溃标记已过期或报告已不在，删除")

            return null
        }

        return incident
    }

    private fun getPreferences(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 崩溃报告所在存档区：[LocalLogManager.getLogDir()] 的父目录
     */
    private fun getCrashDirectory(): File? = LocalLogManager.getLogDir()?.parentFile

    /** 前次运行崩溃：取最近一次未处理的 App Exit Info，落文本 crash 日志并返回索引 */
    private fun recordIncident(context: Context, prefs: SharedPreferences): CrashIncident? {
        // Below API 30 (R) there are no exit reasons, so no incident is ever recorded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null

        val rootDir = LocalLogManager.getLogDir() ?: return null

        val processName = resolveProcessName(context)
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return null

        // A null package and pid 0 ask for this app's exits for any process and pid, capped at 16
        // entries.
        val exits = activityManager.getHistoricalProcessExitReasons(null, 0, 16)
        // The trace is wrapped in a lambda, so its stream is read only if buildReport decodes a
        // native crash tombstone.
        val records = exits.map { info ->
            CrashExitRecord(
                processName = info.processName,
                pid = info.pid,
                reason = info.reason,
                status = info.status,
                timestampMs = info.timestamp,
                description = info.description,
                trace = { readTraceBytes(info) },
            )
        }

        val lastHandledKey = CrashRecordHelper.lastHandledKey(processName)

        // Defaults to 0 when no exit has been handled yet for this process name.
        val lastHandledTimestamp = prefs.getLong(lastHandledKey, 0L)
        val record = CrashRecordHelper.findLatestRecord(records, processName, lastHandledTimestamp) ?: return null

        // commit 同步写入，先于日志写入
        prefs.edit().putLong(lastHandledKey, record.timestampMs).commit()

        // The record is already marked handled above, so an exit whose reason has no type name is
        // skipped once and not looked at again on later launches.
        val type = CrashRecordHelper.crashTypeName(record.reason) ?: return null
        val detectedAt = System.currentTimeMillis()
        // The detection time, not the crash time, is passed to the writer and kept as
        // recordedAtMs.
        val logFile = CrashLogWriter.instance.writeCrashLog(
            rootDir,
            detectedAt,
            buildReport(record, type),
        )

        return CrashIncident(
            type = type,
            timestampMs = record.timestampMs,
            // 索引记相对于存档区的路径，loadIncident 据此判断报告文件是否存在。
            file = "${rootDir.name}/crash/${logFile.name}",
            recordedAtMs = detectedAt,
        )
    }

    /** 读取 trace（最多 4MB） */
    private fun readTraceBytes(info: ApplicationExitInfo): ByteArray? {
        val stream = info.traceInputStream ?: return null
        // use closes the stream even when reading throws.
        return stream.use { it.readLimited(MAX_TRACE_BYTES) }
    }

    /** 生成文本 crash 日志 */
    private fun buildReport(
        record: CrashExitRecord,
        type: String,
    ): String {
        val time =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
        val builder = StringBuilder()
        builder.appendLine("type=$type")
        builder.appendLine("crashTime=${record.timestampMs} (${time.format(Date(record.timestampMs))})")
        builder.appendLine("process=${record.processName} pid=${record.pid} reason=${record.reason} status=${record.status}")
        record.description?.let { builder.appendLine("description=$it") }
        // Tombstone decoding runs only for native crashes on API 31+; a missing trace or a decode
        // failure is written as tombstone=unavailable.
        if (type == "NATIVE_CRASH" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val tombstone =
                runCatching { record.trace?.invoke()?.let { TombstoneDecoder.decode(it) } }.getOrNull()
            if (tombstone != null) {
                builder.appendLine("scene=${tombstone.describe()}")
                tombstone.site?.let { builder.appendLine("site=$it") }
                builder.appendLine("frames:")
                tombstone.frames.forEach { builder.appendLine("  $it") }
            } else {
                builder.appendLine("tombstone=unavailable")
            }
        }
        return builder.toString()
    }

    /**
     * Reads at most limit bytes and at most 16 KiB per call; with the 4 MiB limit, a larger trace
     * is cut to exactly 4,194,304 bytes and the rest of the stream is left unread.
     */
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)

        while (output.size() < limit) {
            val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break

            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // 进程名为空或空白时退回包名
    private fun resolveProcessName(context: Context): String {
        val processName: String? = Application.getProcessName()

        if (!processName.isNullOrBlank()) return processName

        return context.packageName
    }

    private const val MAX_TRACE_BYTES = 4 * 1024 * 1024

    private const val PREFS_NAME = "dc_crash_incident"

    private const val KEY_INCIDENT = "incident"

    /**
     * The looper thread is never quit, so it lives for the rest of the process and serves the
     * initial check and all delayed retries.
     */
    private fun createHandlerThread(): Handler {
        val thread = HandlerThread("dc-crash-incident")
        thread.start()
        return Handler(thread.looper)
    }
}
