/*
 * Holds process-wide DCSDK setup in static fields. init configures logging and the proxy once per
 * process, while setBudget stores reconnect limits that reapplyBudget later copies onto each
 * DcClient. configured becomes true only after a fully successful init. The budget fields are
 * volatile and can be set or read from any thread independently of init.
 */
package app.privatechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.dc.dcsdk.DcClient;

import logging.Logger;

import app.stream.DCManager;
import app.stream.DCPlayerError;
import app.stream.LogLevel;

/**
 * SellyBootstrap - DCSDK 进程级一次性运行参数配置
 * 负责 DCSDK 的日志、代理配置，并保存业务侧的重连预算
 */
public abstract class SellyBootstrap {
    public static boolean configured = false;
    public static String proxyUrl = "";
    public static volatile Integer reconnectCount = null;
    public static volatile Double reconnectInterval = null;

    /**
     * 设置业务侧重连预算，只接受正数
     */
    public static void setBudget(Integer count, Double interval) {
        // A null argument leaves the stored value untouched. A count of zero or less is logged and
        // dropped, while a non-positive interval is dropped silently.
        if (count != null) {
            // 0 或负数不保存，沿用 SDK 默认值
            if (count > 0) {
                reconnectCount = count;
            } else {
                Logger.warn( "PKV2-W: [SellyBootstrap] 忽略"
                        + " reconnectCount=" + count + "：0 会关闭全部自愈路径，沿用 SDK 默认");
            }
        }
        if (interval != null && interval > 0) {
            reconnectInterval = interval;
        }
    }

    /**
     * 把已保存的重连预算应用到播放器实例上；未配置时不做任何操作
     */
    public static void reapplyBudget(DcClient player, String context) {
        if (player == null) return;
        // Each volatile field is read once into a local, so the null checks and the setter calls
        // see the same value. The log reports what the player returns after the setters.
        Integer c = reconnectCount;
        Double t = reconnectInterval;
        if (c == null && t == null) return;
        if (c != null) player.setReconnectCount(c);
        if (t != null) player.setReconnectInterval(t);
        Logger.info( "PKV2-I: [SellyPlayer] 重连预算"
                + " context=" + context
                + " count=" + player.getReconnectCount()
                + " interval=" + player.getReconnectInterval() + "s");
    }

    /**
     * 初始化并配置 DCSDK 运行参数（日志级别、本地日志开关、代理），仅首次成功时生效
     */
    public static synchronized boolean init(Context context, String dcsdkAppId, String dcsdkKey, String proxyUrl) {
        if (context == null) {
            Logger.error("PKV2-E: [SellyBootstrap] 缺少 context");
            return false;
        }
        Logger.init(context);
        // Logger.init runs on every call, before the configured check. configured is set only
        // after setProxy succeeds, so a failed call leaves it false, and the next init repeats
        // initialize, addSink and setProxy.
        if (configured) return true;

        DCManager.initialize(context.getApplicationContext());

        LogLevel dcsdkLevel = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? LogLevel.DEBUG : LogLevel.WARNING;
        DCManager.addSink(dcsdkLevel);
        // 业务侧未开启本地日志
        DCManager.setDebug(false);
        Logger.log("DCSDK-Log", "DCSDK 业务侧未开启本地日志 writing=" + DCManager.isEnabled());

        // A null proxy is stored as an empty string, which the final log labels as a direct
        // connection.
        SellyBootstrap.proxyUrl = proxyUrl != null ? proxyUrl : "";
        DCPlayerError proxyError = DCManager.setProxy(SellyBootstrap.proxyUrl);
        if (proxyError != null) {
            Logger.error("PKV2-E: [SellyBootstrap] DCSDK 代理参数配置失败: "
                    + proxyError.getCode() + " " + proxyError.getMessage());
            return false;
        }

        configured = true;
        Logger.info( "PKV2-I: [SellyBootstrap] DCSDK " + DCManager.getVersion()
                + " 运行参数已配置" + (SellyBootstrap.proxyUrl.isEmpty() ? "（直连）" : "（代理）"));
        return true;
    }

}
