package app.stream

import android.content.Context
import app.core.ActivityTracker
import app.diagnostics.CrashReporter
import app.diagnostics.DiagnosticsHost
import app.qoe.HardwareInfo
import app.qoe.IdUpdateResult
import app.qoe.InstallIdProvider
import app.qoe.InstallIdStore

object DCManager {

    /**
     * The regex is used with matches, so the whole trimmed string must fit and be 1 to 128
     * characters long.
     */
    private val INSTALL_ID_REGEX = Regex("[A-Za-z0-9_.-]{1,128}")

    // applicationContext 始终为 Application.applicationContext，不持有 Activity，无泄漏。
    @Volatile
    private var appContext: Context? = null

    /**
     * 开启或关闭本地文件日志。
     *
     * - true：启动日志文件写入。
     * - false：停止日志文件写入。
     *
     * @param enabled 是否开启本地日志文件写入。
     * @return 无返回值。
     */
    @JvmStatic
    fun setDebug(enabled: Boolean) {
        LocalLogController.setHostLocalLog(enabled)
    }

    /**
     * 通过 SDKLogExporter 导出日志。
     *
     * @param resultCallback 导出结果回调。
     * @return 无返回值。
     */
    @JvmStatic
    fun setListener(resultCallback: LogExportCallback) {
        SDKLogExporter.exportLogs(resultCallback)
    }

    /**
     * 设置全局日志级别。
     *
     * - 将输入 LogLevel 映射后同步到 SdkGlobalSettings.logLevel。
     * - 将输入 LogLevel 同步到 NativeLogBridge.setLevel。
     *
     * @param logLevel 日志级别。
     * @return 无返回值。
     */
    @JvmStatic
    fun addSink(logLevel: LogLevel) {
        SdkGlobalSettings.logLevel = logLevel.toRtmpLevel()
        NativeLogBridge.instance.setLevel(logLevel)
    }

    /**
     * 获取 SDK 版本号。
     *
     * @return SDK 版本号。
     */
    @JvmStatic
    fun getVersion(): String = "2.2.1"

    /**
     * 初始化 SDK 宿主依赖。
     *
     * - 保存 ApplicationContext，供 getInstallId / setInstallId 读写。
     *
     * @param context 通常传入 Application Context。
     * @return 无返回值。
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Only the application context is kept, so passing an Activity does not retain it.
        appContext = context.applicationContext
        ActivityTracker.instance.registerCallbacks(context)
        LocalLogManager.apply {
            // The change callback is registered before init, so it is in place while init runs.
            // The default level is applied after init.
            setOnChange(NativeLogBridge.instance::applyPedroSink)
            init(context)
            NativeLogBridge.instance.setLevel(LogLevelMapper.logLevelOf(Logger.getMinLevel()))
        }
        HardwareInfo.probeAsync(context)
        XorPrewarmer.instance.start()
        SdkManager.init(context)
        DiagnosticsHost.instance.init(context)
        CrashReporter.init(context)
        LocalLogController.initialize(context)
    }

    /**
     * 获取内部持久化的 installId。
     *
     * - 主动设置场景使用 setInstallId。
     *
     * @return installId 字符串；未调用 initialize 时返回空字符串。
     */
    @JvmStatic
    fun getInstallId(): String {
        // This returns an empty string until initialize has been called.
        val context = appContext ?: return ""
        return InstallIdProvider(InstallIdStore(context)).getInstallId()
    }

    /**
     * 设置 SDK 内部 installId，允许对接侧覆盖。
     *
     * - 仅在 SDK 持久化存储中覆盖。
     *
     * @param installId 去除首尾空白后为 1~128 位，允许字母、数字、点、下划线和连字符。
     * @return 成功或未变化时返回 null；未初始化返回 1003，参数非法或保存失败返回 1002。
     */
    @JvmStatic
    fun setInstallId(installId: String): DCPlayerError? {
        val context = appContext ?: return DCPlayerError(1003, "请先调用 DCManager.initialize(context)")
        // Trimming happens before validation, so the stored id never has surrounding whitespace.
        val value = installId.trim()
        if (!INSTALL_ID_REGEX.matches(value)) {
            return DCPlayerError(1002, "installId 必须为 1~128 位字母、数字、点、下划线或连字符")
        }
        return when (InstallIdProvider(InstallIdStore(context)).setInstallId(value)) {
            IdUpdateResult.UPDATED -> {
                // Flush and the session refresh happen only on UPDATED. UNCHANGED returns null
                // with no side effects.
                SdkManager.flush()
                LocalLogManager.onSessionInfoChanged("installId")
                null
            }
            IdUpdateResult.UNCHANGED -> null
            IdUpdateResult.STORAGE_ERROR -> DCPlayerError(1002, "installId 保存失败")
        }
    }

    /**
     * 设置代理地址。
     *
     * - 解析失败时返回解析错误。
     * - 地址变化时刷新会话信息。
     *
     * @param playerUrl 代理地址。
     * @return 成功返回 null，否则返回解析错误。
     */
    @JvmStatic
    fun setProxy(playerUrl: String?): DCPlayerError? {
        val parsed = LogLevelMapper.parseProxyUrl(playerUrl)
        // On a parse error, sourceUrl and the recorded tag are left untouched.
        parsed.error?.let { return it }
        val oldProxyAddress = SdkGlobalSettings.proxyAddress
        SdkGlobalSettings.proxyAddress = parsed.address
        // Session info is refreshed only when the address changes, but recordTag runs on every
        // successful call.
        if (oldProxyAddress != parsed.address) {
            LocalLogManager.onSessionInfoChanged("proxy")
        }
        SdkManager.recordTag(parsed.address)
        return null
    }

    /**
     * 判断本地日志文件写入链路是否处于可用状态。
     *
     * - 通过 LocalLogManager 的写入器健康状态判断。
     * - true：当前可继续写入本地日志文件。
     * - false：本地日志链路存在异常或不可用。
     *
     * @return 写入链路可用返回 true，否则返回 false。
     */
    @JvmStatic
    fun isEnabled(): Boolean {
        return LocalLogManager.isLoggingActive()
    }
}
