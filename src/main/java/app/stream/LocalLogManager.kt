/*
 * Routes SDK log lines into encrypted per-cache files for the current process, and ties the
 * writer's life cycle to switch changes, remote config and exports. writeLog checks a per-cache
 * threshold, then formats the line, cuts it to a byte limit and hands it to the current
 * CacheGroup. setEnabled and onConfigChanged update the switch and thresholds under one lock and
 * create, rebuild or drop the writer. startExport pauses rebuilds and defers file deletion until
 * endExport. State changes build a snapshot inside the lock and fire callbacks and the session
 * header outside it; no writer exists until init supplies the directory.
 */
package app.stream

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import app.qoe.InstallIdStore
import java.io.File
import java.io.FileFilter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object LocalLogManager {
    // 本地日志开关：由 setEnabled / onConfigChanged 经 applyConfig 设置。
    @Volatile private var enabled = false
    /**
     * Remote level in effect; applyConfig keeps it null whenever the switch is off.
     */
    @Volatile private var remoteConfig: LogLevel? = null
    /**
     * Set once by init; a non-null value makes later init calls return early.
     */
    @Volatile private var appContext: Context? = null

    // 当前写入器：null 表示不写文件。仅在 lock 内重建或置 null，写入时无锁读取。
    @Volatile private var writer: CacheGroup? = null
    // 当前进程日志目录名（<processName>-<hash>）及目录（<cache>/dc/logs/<name>），init 时计算并缓存。
    @Volatile private var logDirName: String? = null
    @Volatile private var logDir: File? = null

    // 导出进行中：期间待删除的文件记入 pendingDeletes，结束时补删。
    private var exporting = false
    /**
     * Set by onConfigChanged during an export when enabled and hasActiveCache() reports true;
     * endExport clears it after its own rebuild check.
     */
    private var pendingRebuild = false
    // 最近一次因写失败重建 writer 的时间(nanoTime)；null 表示尚未重建过。
    private var lastRebuildNanos: Long? = null

    // 上次通知时的状态，用于判断是否需要发出状态变化通知。
    private var lastNotifiedActive = false
    /**
     * Compared by identity (===) in computeStateChange, so a new LogLevel instance with equal
     * content still counts as a change.
     */
    private var lastNotifiedConfig: LogLevel? = null
    private var lastNotifiedWriter: CacheGroup? = null

    // 配置代次：setEnabled 每次递增，onConfigChanged 据此丢弃过期结果。
    @Volatile private var generation = 0L
    /**
     * Only read here: while true, setEnabled still bumps the generation and stores logState but
     * leaves config and writer untouched.
     */
    @Volatile private var enableLocked = false
    /**
     * Invoked outside the lock via LogStateChange.notifyChange, where anything it throws is
     * swallowed.
     */
    @Volatile private var changeCallback: (() -> Unit)? = null
    @Volatile private var failureCallback: (() -> Unit)? = null

    /**
     * Guards generation, exporting, pendingRebuild, lastRebuildNanos, writer replacement and the
     * lastNotified fields.
     */
    private val lock = Any()

    // 按 cache 拆分的日志级别阈值，仅在开关或远端配置变化时更新。
    // 关闭时全部为 Int.MAX_VALUE（不写）；开启时 IJK 为 0（全量），main/rtc 取决于远端配置。
    @Volatile private var mainLevel = Int.MAX_VALUE
    @Volatile private var rtcLevel = Int.MAX_VALUE
    @Volatile private var ijkLevel = Int.MAX_VALUE

    // 导出期间待删除的文件（canonical path），导出结束时补删。
    private val pendingDeletes = ConcurrentHashMap.newKeySet<String>()

    /**
     * Replaced by buildCipher in init; null makes createWriter refuse to build a writer, so no log
     * file is written.
     */
    private var cipher: EncryptionKeyProvider? = EncryptionKeyProvider.DEFAULT

    // 返给调用方的本地日志开关状态。
    @Volatile private var logState = LocalLogState.UNSET

    /**
     * SimpleDateFormat is not thread-safe, so each writing thread keeps its own instance.
     */
    private val dateFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }

    /**
     * Upper bound on one encoded line, truncation suffix included, enforced by truncateUtf8.
     */
    private const val MAX_LINE_BYTES = 8 * 1024
    private const val TRUNCATED_SUFFIX = "…[truncated]\n"
    // 写失败后重建 writer 的最小间隔，避免持续写失败时反复创建写入器
    private const val REBUILD_MIN_INTERVAL_NS = 5L * 60 * 1_000_000_000

    private const val UNKNOWN: String = "-"

    private const val CHANNEL: String = "dc"

    private const val WIDGET_TAG = "SDKLocalLog"

    // 本地日志文件加密用的 RSA 公钥（SPKI，Base64）。
    private const val LOG_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwPYs3ewQbbyRbbKLr5LdGXngp8J5JIDVxqMs23p6ZMAEiTIIXG1b1RPVbaTCHJNRb2s1RVDGCztinz7aXOWKrhkChtWqp4ZJYNFSKzjscqkW//frOhdySa6KlsuPbM9ahRoHYHnd7iTBOPhOhZQK/jfxi0MwqY1sShI6BVOVkEVGHbaSgORwWubzboMhXmpTra38AwqWrL2Y1c2c6vMGEGKTibSYdktT/MvXvWRGRjAKgRILUYF5q5HzaR26pLe/iUxjqksQj4Sgznh6yBxr4QHyvAS2rWco57xQkgFDwNOoApObiaV8SZD1iDGBStZzlI25YYTb8bh0AQbXHRzANwIDAQAB"

    fun isEnableLocked(): Boolean = enableLocked

    fun getLogState(): LocalLogState = logState

    fun getLogLevel(): LogLevel? = remoteConfig

    fun getLogDir(): File? = logDir

    fun getAppContext(): Context? = appContext

    fun getProcessName(): String? = logDirName

    // 记录状态变化快照，在 lock 外触发回调；writer 变化时补写会话头。
    class LogStateChange(
        val enabledFlag: Boolean,
        val writerChanged: Boolean,
        val callback: (() -> Unit)?,
    ) {
        /**
         * Each step is wrapped in runCatching so a throwing callback does not stop the header
         * write; the header goes through writeRecord, which still needs enabled and an idle
         * writer.
         */
        fun notifyChange() {
            runCatching { callback?.invoke() }
            if (writerChanged) {
                runCatching { writeSessionHeader() }
            }
        }
    }

    fun setOnChange(changeCallback: (() -> Unit)?) {
        this.changeCallback = changeCallback
    }

    fun setOnFailed(failureCallback: (() -> Unit)?) {
        this.failureCallback = failureCallback
    }

    // 日志目录名：进程名（为空时用包名）经 sanitize 并截取前 80 字符，再加进程名 SHA-256 前 6 字节（12 hex）。
    private fun buildLogDirName(context: Context): String {
        val processName = currentProcessName().ifBlank { context.packageName }
        // Example: com.example:remote sanitizes to com.example_remote, giving
        // com.example_remote-<12 hex chars>.
        val safe = Regex("[^A-Za-z0-9._-]").replace(processName, "_").take(80).ifBlank { "process" }
        // The hash is taken over the unsanitized name, so processes whose names sanitize alike
        // still get distinct suffixes.
        val hash =
            MessageDigest
                .getInstance("SHA-256")
                .digest(processName.toByteArray(Charsets.UTF_8))
                .take(6)
                .joinToString("") { "%02x".format(it) }
        return "$safe-$hash"
    }

    // 当前进程名：API28+ 直接取；低版本读 /proc/self/cmdline。失败时返回空串。
    private fun currentProcessName(): String =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName() ?: ""
            } else {
                // cmdline holds NUL-separated arguments; bytes before the first NUL form the
                // process name.
                File("/proc/self/cmdline").inputStream().buffered().use { input ->
                    val buffer = input.readBytes()
                    String(buffer.takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)
                }
            }
        }.getOrNull().orEmpty()

    // 本地开关入口：递增代次并更新状态；enable 为 false 时由 remoteConfigProvider 取远端配置，
    // 远端配置存在时仍开启。返回本次代次。
    fun setEnabled(
        enable: Boolean,
        remoteConfigProvider: () -> LogLevel?,
    ): Long {
        val gen: Long
        val change: LogStateChange?
        synchronized(lock) {
            // Bumping first lets a later onConfigChanged carrying an older generation be
            // discarded.
            generation += 1
            gen = generation
            logState = if (enable) LocalLogState.ON else LocalLogState.OFF
            if (!enableLocked) {
                // The provider is only consulted when switching off, and is called while the lock
                // is held.
                val remote = if (enable) null else remoteConfigProvider()
                val active = enable || remote != null
                applyConfig(active, remote)
                // No writer is created during an export; endExport's rebuild creates it later. An
                // existing writer is kept, not replaced.
                if (active && !exporting && writer == null) {
                    logDir?.let { writer = createWriter(it) }
                }
            }
            // Computed under the lock so the snapshot matches the state just written; callbacks
            // run after release.
            change = computeStateChange()
        }
        change?.notifyChange()
        return gen
    }

    private fun applyConfig(
        on: Boolean,
        remote: LogLevel?,
    ) {
        enabled = on
        remoteConfig = if (!on) null else remote
        updateLevels()
        // The live writer is told about the switch directly, since applyConfig does not rebuild
        // it.
        writer?.updateGate(on)
    }

    // 按开关与远端级别计算各 cache 写入阈值。
    private fun updateLevels() {
        if (!enabled) {
            mainLevel = Int.MAX_VALUE
            rtcLevel = Int.MAX_VALUE
            ijkLevel = Int.MAX_VALUE
            return
        }
        // Once on, IJK takes every level; with remote level 1 the thresholds become main 1, rtc 2
        // (max of 2 and 1), ijk 0.
        ijkLevel = 0
        val level = remoteConfig
        if (level == null) {
            mainLevel = 1
            rtcLevel = 2
        } else {
            mainLevel = level.level
            rtcLevel = maxOf(2, level.level)
        }
    }

    /**
     * Runs without the lock on the volatile thresholds and writer; if writer turns null between
     * check and dispatch, the ?. call drops the line.
     */
    fun writeLog(
        cache: CacheName,
        level: Int,
        tag: String,
        message: String,
    ) {
        if (!shouldLog(level, cache)) return
        val line = formatLine(level, tag, message)
        // Truncation is applied to the formatted line, so time, level, thread and tag survive and
        // the message tail is cut.
        val bytes = truncateUtf8(line, MAX_LINE_BYTES).toByteArray(Charsets.UTF_8)
        writer?.dispatchRequest(cache, DCLocalLogRecord(level, bytes))
    }

    fun onSessionInfoChanged(reason: String) {
        if (!isLoggingActive()) return
        writeRecord("local log session info updated reason=$reason ${buildInstallInfo(appContext)}")
    }

    private fun writeSessionHeader() {
        writeRecord(buildDiagnosticHeader(appContext), forceEnabled = true)
    }

    // 以 INFO 级别向 MAIN cache 写一条 DCManager 记录；仅在开启且写入器可用时写入。
    fun writeRecord(
        line: String,
        forceEnabled: Boolean = false,
    ) {
        val writeTarget = writer ?: return
        // Unlike writeLog this skips the level thresholds; forceEnabled only travels inside the
        // record for the writer to read.
        if (!enabled || !writeTarget.allCachesIdle()) return
        val raw = formatLine(2, "DCManager", line)
        val rl = DCLocalLogRecord(2, truncateUtf8(raw, MAX_LINE_BYTES).toByteArray(Charsets.UTF_8), forceEnabled)
        writeTarget.dispatchRequest(CacheName.MAIN, rl)
    }

    private fun truncateUtf8(
        value: String,
        maxBytes: Int,
    ): String {
        if (value.toByteArray(Charsets.UTF_8).size <= maxBytes) return value
        val suffixBytes = TRUNCATED_SUFFIX.toByteArray(Charsets.UTF_8)
        // The suffix is 15 UTF-8 bytes (3 for the ellipsis, 11 for [truncated], 1 newline), so
        // with 8192 the content keeps at most 8177 bytes.
        val contentMax = maxBytes - suffixBytes.size
        // UTF-8 字节长度随截点单调不减：二分找 value[0,mid) 编码后不超过 contentMax 的最大 mid。
        var lo = 0
        var hi = value.length
        while (lo < hi) {
            // Rounding mid up makes lo = mid always advance, so the loop ends with lo as the
            // longest prefix length that fits.
            val mid = (lo + hi + 1) ushr 1
            val size = value.substring(0, mid).toByteArray(Charsets.UTF_8).size
            if (size <= contentMax) lo = mid else hi = mid - 1
        }
        return "${value.substring(0, lo)}$TRUNCATED_SUFFIX"
    }

    // 级别：0=V，2=I，3=W，4=E，其余为 D。
    private fun formatLine(
        level: Int,
        tag: String,
        message: String,
    ): String {
        // requireNotNull holds because initialValue always supplies a formatter.
        val time = requireNotNull(dateFormat.get()).format(Date())
        val levelName =
            when (level) {
                0 -> "V"
                2 -> "I"
                3 -> "W"
                4 -> "E"
                else -> "D"
            }
        // Produces, e.g., <time> W [main] [Tag] msg followed by a newline.
        val threadName = Thread.currentThread().name
        return "$time $levelName [$threadName] [$tag] $message\n"
    }

    // 应用远端配置；expectedGeneration 非 null 且落后当前代次时忽略。
    fun onConfigChanged(
        enable: Boolean,
        level: LogLevel?,
        expectedGeneration: Long?,
    ) {
        var writeTarget: CacheGroup? = null
        var change: LogStateChange? = null
        synchronized(lock) {
            // Returning inside synchronized still releases the lock; a null expectedGeneration
            // applies unconditionally.
            if (expectedGeneration != null && expectedGeneration != generation) return
            applyConfig(enable, level)
            // 导出期间不重建，仅在写入器已失败时记下待重建。
            if (!exporting) {
                // When disabled this detaches the writer and returns it for closing.
                writeTarget = rebuildWriterIfNeeded()
            } else {
                if (enable && writer?.hasActiveCache() == true) {
                    pendingRebuild = true
                }
                writeTarget = null
            }
            change = computeStateChange()
        }
        // trimAll runs outside the lock so file work does not hold up other state changes.
        closeWriter(writeTarget)
        change?.notifyChange()
    }

    private fun closeWriter(w: CacheGroup?) {
        w?.let { runCatching { it.trimAll() }.onFailure { e -> Logger.warn(WIDGET_TAG, "close local log storage failed: ${e.message}") } }
    }

    /**
     * Lets a caller capture the generation to pass later as expectedGeneration to onConfigChanged.
     */
    fun snapshot(): Pair<Long, LocalLogState> =
        synchronized(lock) {
            return generation to logState
        }

    fun init(context: Context) {
        // Cheap unlocked test, repeated under the lock so concurrent callers initialize only once.
        if (appContext != null) return
        val warnings = ArrayList<String>()
        val change: LogStateChange?
        synchronized(lock) {
            if (appContext != null) return
            // The application context is stored so no Activity is held for the object's lifetime.
            val ctx = context.applicationContext
            appContext = ctx
            val dirName = buildLogDirName(ctx)
            val dir = File(ctx.cacheDir, "$CHANNEL/logs/$dirName")
            logDirName = dirName
            logDir = dir
            // The cipher must be set before createWriter, which refuses to build without one.
            cipher = buildCipher(ctx, warnings)
            // 清理导出目录（dc/exports/<name>）。
            SDKLogExporter.cleanExportZips(exportFile(ctx, dirName))
            // True here only if setEnabled or onConfigChanged ran before init; their writer
            // creation was skipped because logDir was still null.
            if (enabled) {
                writer = createWriter(dir)
            }
            change = computeStateChange()
        }
        // Warnings collected inside the lock are logged after release.
        warnings.forEach { Logger.warn(WIDGET_TAG, it) }
        val ctx = appContext
        // Logcat gets the header only when Logger's minimum level allows INFO (2).
        if (ctx != null && Logger.getMinLevel() <= 2) {
            runCatching { Log.i("DCManager", buildDiagnosticHeader(ctx)) }
        }
        change?.notifyChange()
    }

    fun isLoggingActive(): Boolean = enabled && writer?.allCachesIdle() == true

    private fun isWriterActive(): Boolean = enabled && writer?.allCachesIdle() == true

    // 写入器已失败或没有可用的加密器时返回 true。
    fun isFileLoggingUnavailable(): Boolean = writer?.hasActiveCache() == true || cipher == null

    fun applyPendingState() {
        val change = synchronized(lock) { computeStateChange() }
        change?.notifyChange()
    }

    // 与上次通知时的状态比较，有变化时返回待通知的快照；调用方在锁外触发回调。
    private fun computeStateChange(): LogStateChange? {
        val active = isWriterActive()
        val config = if (active) remoteConfig else null
        val current = if (active) writer else null
        val last = lastNotifiedActive
        // No notification when activity, config instance and writer instance all match the last
        // notified values.
        if (active == last && config === lastNotifiedConfig && current === lastNotifiedWriter) return null
        // A header is requested when logging turns active or a different writer takes over while
        // active; turning inactive never requests one.
        val writerChanged = (active && !last) || (active && current !== lastNotifiedWriter)
        lastNotifiedActive = active
        lastNotifiedConfig = config
        lastNotifiedWriter = current
        return LogStateChange(active, writerChanged, changeCallback)
    }

    // 未关闭时：writer 为空则新建；已失败且超过最小间隔则重建。返回需在锁外关闭的旧 writer。
    private fun rebuildWriterIfNeeded(): CacheGroup? {
        val current = writer
        // Off: detach the writer and return it so the caller closes it outside the lock.
        if (!enabled) {
            writer = null
            return current
        }
        val dir = logDir ?: return null
        // Creating a first writer does not stamp lastRebuildNanos, so only failure rebuilds are
        // throttled.
        if (current == null) {
            writer = createWriter(dir)
            return null
        }
        // At most one failure rebuild per 5 minutes; the first one passes because lastRebuildNanos
        // is still null.
        if (current.hasActiveCache() && rebuildIntervalElapsed()) {
            lastRebuildNanos = System.nanoTime()
            writer = createWriter(dir)
            return current
        }
        return null
    }

    private fun rebuildIntervalElapsed(): Boolean {
        val last = lastRebuildNanos ?: return true
        // Subtracting nanoTime values stays correct across numeric wraparound.
        return System.nanoTime() - last >= REBUILD_MIN_INTERVAL_NS
    }

    // 没有加密器时不创建写入器。
    private fun createWriter(logDir: File): CacheGroup? {
        // The lambdas give CacheGroup failure reporting, the recovery header, deferred purging and
        // the pending-delete check.
        val cipher = cipher ?: return null
        return CacheGroup(
            logDir,
            cipher,
            { onWriterFailed() },
            ::recoveryHeaderBytes,
            ::purgeOrDefer,
            { path: String -> path in pendingDeletes },
        )
    }

    // 导出期间只记录待删除路径并返回空列表；否则直接删除并返回删除成功的文件。
    private fun purgeOrDefer(files: Collection<File>): List<File> =
        synchronized(lock) {
            // Under the lock so it cannot interleave with endExport draining pendingDeletes.
            if (exporting) {
                // Canonical paths keep keys comparable with isLogFile and the writer's lookup
                // lambda.
                files.forEach { pendingDeletes.add(it.canonicalPath) }
                emptyList()
            } else {
                // Only files whose delete succeeded are returned; an exception counts as failure.
                files.mapNotNull { file ->
                    if (runCatching { file.delete() }.getOrDefault(false)) file else null
                }
            }
        }

    private fun onWriterFailed() {
        Logger.warn(WIDGET_TAG, "local log writer failed, stop writing until rebuild")
        failureCallback?.invoke()
    }

    private fun buildDiagnosticHeader(context: Context?): String {
        // mode reads off, host (on without a remote level) or remote:<label>.
        val mode =
            when {
                !enabled -> "off"
                remoteConfig == null -> "host"
                else -> "remote:${remoteConfig?.label}"
            }
        // encrypt shows slog only when the cipher has a key source; a null cipher shows plain.
        return "local log initialized sdk=2.2.1 channel=$CHANNEL package=${context?.packageName ?: UNKNOWN} " +
            "android=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER}/${Build.MODEL} " +
            "mode=$mode " +
            "encrypt=${if (cipher?.hasKeySource == true) "slog" else "plain"} os=${Build.VERSION.RELEASE ?: UNKNOWN} ${buildAppInfo(context)} ${buildInstallInfo(context)}"
    }

    // 日志文件被外部删除后重建时写入的恢复头：诊断头加一行说明；关闭时返回 null。
    private fun recoveryHeaderBytes(): ByteArray? {
        if (!enabled) return null
        val header = "local log file recreated after external deletion"
        // The diagnostic line is capped at MAX_LINE_BYTES; the fixed warning line is appended
        // uncapped.
        return "${truncateUtf8(formatLine(2, "DCManager", buildDiagnosticHeader(appContext)), MAX_LINE_BYTES)}${formatLine(3, WIDGET_TAG, header)}".toByteArray(Charsets.UTF_8)
    }

    private fun buildInstallInfo(context: Context?): String {
        // Any failure or blank id from InstallIdStore falls back to -.
        val installId = context?.let { runCatching { InstallIdStore(it).get() }.getOrNull() }.takeUnless { it.isNullOrBlank() } ?: UNKNOWN
        val proxy = SdkGlobalSettings.proxyAddress.takeUnless { it.isNullOrBlank() } ?: UNKNOWN
        return "installId=$installId proxy=$proxy"
    }

    private fun buildAppInfo(context: Context?): String {
        val app =
            if (context != null) {
                runCatching {
                    val info = context.packageManager.getPackageInfo(context.packageName, 0)
                    // longVersionCode exists from API 28; older versions widen the int
                    // versionCode.
                    val longVersion =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                    "${info.versionName ?: UNKNOWN}($longVersion)"
                }.getOrNull() ?: UNKNOWN
            } else {
                UNKNOWN
            }
        // FLAG_DEBUGGABLE picks debug or release; no context gives -.
        val build =
            when {
                context == null -> UNKNOWN
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 -> "debug"
                else -> "release"
            }
        return "app=$app appBuild=$build"
    }

    // 无公钥时用默认加密器；公钥无效时不写本地日志文件；调试配置关闭加密时用默认加密器。
    // 告警信息加入 warnings，由调用方在锁外输出。
    private fun buildCipher(
        context: Context,
        warnings: MutableList<String>,
    ): EncryptionKeyProvider? {
        // A blank key falls back to DEFAULT instead of disabling files.
        if (LOG_PUBLIC_KEY.isBlank()) return EncryptionKeyProvider.DEFAULT
        val keyId = PinnedRsaKey.parse(LOG_PUBLIC_KEY)
        // A null cipher blocks writer creation and makes isFileLoggingUnavailable report true.
        if (keyId == null) {
            warnings.add("LOG_PUBLIC_KEY is not a valid RSA>=2048 SPKI, local log files disabled")
            return null
        }
        // Checked after parsing, so an invalid key disables files even when the debug config turns
        // encryption off.
        if (DebugConfigReader.isDebugEncryptionOff(context)) {
            warnings.add("local log encryption disabled by dc_sdk_internal.json (debuggable app)")
            return EncryptionKeyProvider.DEFAULT
        }
        // 包装失败告警最多输出 5 次。
        val failureBudget = AtomicInteger(5)
        return EncryptionKeyProvider(
            keyId,
            onError = { t: Throwable ->
                if (failureBudget.getAndDecrement() > 0) {
                    runCatching { Log.w(WIDGET_TAG, "local log key wrap failed, record dropped: ${t.message}") }
                }
            },
        )
    }

    private fun exportFile(context: Context, name: String): File = File(context.cacheDir, "$CHANNEL/exports/$name")

    /**
     * Null until init has set both the context and the directory name.
     */
    fun currentExportFile(): File? {
        val ctx = appContext ?: return null
        val name = logDirName ?: return null
        return exportFile(ctx, name)
    }

    /**
     * The regex rejects names with other characters, and paths awaiting deletion are hidden from
     * exports.
     */
    private fun isLogFile(file: File): Boolean =
        file.isFile &&
            file.extension == "log" &&
            Regex("[A-Za-z0-9._-]+\\.log").matches(file.name) &&
            file.canonicalPath !in pendingDeletes

    // 收集 main/rtc/ijk 子目录下的日志文件（排除待删除的）。
    private fun collectLogFiles(base: File): List<File> =
        listOf("main", "rtc", "ijk").flatMap { key ->
            File(base, key).listFiles(FileFilter { f: File -> isLogFile(f) })?.toList() ?: emptyList()
        }

    // 开始导出：未初始化时抛 IllegalStateException；已在导出中返回 null；写入器已失败时抛异常。
    fun startExport(): ClosableResource? {
        // Destructuring the Triple lets the captured values leave the synchronized block as vals.
        val (name, base, writerAtCapture) =
            synchronized(lock) {
                val name = logDirName ?: throw IllegalStateException("SDK is not initialized")
                val base = logDir ?: throw IllegalStateException("SDK is not initialized")
                // A second concurrent export gets null rather than waiting.
                if (exporting) return null
                val current = writer
                if (current != null && current.hasActiveCache()) throw IllegalStateException("local log writer failed")
                // From here deletions are deferred and writer rebuilds suspended until endExport.
                exporting = true
                Triple(name, base, writer)
            }
        val asset =
            try {
                // Prefers a writer-provided session; with no writer, the current log files are
                // listed directly with a no-op release.
                writerAtCapture?.openSession(name, base)
                    ?: CachedAsset(name, base, collectLogFiles(base), onRelease = {})
            } catch (e: Throwable) {
                // Resets export state when opening fails, so deletions are not left deferred.
                endExport()
                throw e
            }
        // endExport is handed over as the finishing action; a repeat call returns early because
        // exporting is already false.
        return ClosableResource(asset, ::endExport)
    }

    // 导出结束：循环取出并删除导出期间延后的文件，直到没有待删除项时复位 exporting 并按当前状态重建 writer。
    private fun endExport() {
        var writeTarget: CacheGroup? = null
        var change: LogStateChange? = null
        // Loops because purgeOrDefer can add paths while files are deleted outside the lock;
        // exporting clears only on a pass that finds the set empty.
        while (true) {
            val toDelete =
                synchronized(lock) {
                    // Returns at once when no export is running, making repeated calls a no-op.
                    if (!exporting) return
                    val keys = pendingDeletes.toList()
                    pendingDeletes.removeAll(keys.toSet())
                    if (keys.isEmpty()) {
                        exporting = false
                        // Writer changes skipped during the export are applied now.
                        writeTarget = rebuildWriterIfNeeded()
                        pendingRebuild = false
                        change = computeStateChange()
                    }
                    keys
                }
            if (toDelete.isEmpty()) break
            // Deletion runs outside the lock and failures are ignored.
            toDelete.forEach { runCatching { File(it).delete() } }
        }
        // Only the final empty pass sets writeTarget and change; both stay null otherwise.
        closeWriter(writeTarget)
        change?.notifyChange()
    }

    // 级别达到该 cache 阈值、不超过 4 且写入器可用时才写入。
    fun shouldLog(
        level: Int,
        cache: CacheName = CacheName.MAIN,
    ): Boolean {
        // With logging off every threshold is Int.MAX_VALUE, so nothing passes; level 4 (E) is the
        // highest accepted.
        val threshold =
            when (cache) {
                CacheName.MAIN -> mainLevel
                CacheName.RTC -> rtcLevel
                CacheName.IJK -> ijkLevel
            }
        // The level comparisons come first, so the writer is only consulted for lines that pass
        // the thresholds.
        return level >= threshold && level <= 4 && writer?.allCachesIdle() == true
    }
}
