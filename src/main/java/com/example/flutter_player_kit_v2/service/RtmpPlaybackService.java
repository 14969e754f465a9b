/*
 * Foreground service that keeps playback alive while the screen is off by showing a low-priority
 * ongoing notification and holding a partial wake lock and a high-performance Wi-Fi lock. Callers
 * use the static start and stop methods, which share three volatile flags under stateLock. running
 * means a start request succeeded, started means startForeground has run, and stopPending records
 * a stop that arrived before that point. onCreate and onStartCommand carry out a pending stop
 * right after startForeground, and onDestroy releases both locks and clears every flag.
 */
package com.example.flutter_player_kit_v2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.example.flutter_player_kit_v2.R;

import logging.Logger;

/**
 * RTMP 直播播放前台服务。
 *
 * <ul>
 *   <li>startForeground 通知：持续显示「直播播放中」</li>
 *   <li>WakeLock (PARTIAL_WAKE_LOCK)：锁屏/灭屏后 CPU 保持唤醒</li>
 *   <li>WifiLock (WIFI_MODE_FULL_HIGH_PERF)：锁屏后 WiFi 不休眠</li>
 * </ul>
 *
 * 通过 start() / stop() 启动/停止。
 */
public class RtmpPlaybackService extends Service {

    private static final String TAG = "RtmpPlaybackService";
    /**
     * Using a fixed id means each startForeground call replaces the same notification instead of
     * adding a new one.
     */
    private static final int NOTIFICATION_ID = 1003;
    private static final String CHANNEL_ID = "rtmp_playback_channel";

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /**
     * onCreate and onStartCommand write started and stopPending without holding stateLock, so
     * volatile is what makes those writes visible to the static methods.
     */
    public static volatile boolean running = false;
    public static volatile boolean started = false;
    public static volatile boolean stopPending = false;
    public static final Object stateLock = new Object();

    // ---------- 对外静态接口 ----------

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context) {
        synchronized (stateLock) {
            // A repeated start also cancels a stop that was deferred while the service was still
            // starting up.
            if (running) {
                stopPending = false; // 清除延迟停止标志
                Logger.debug(TAG, "Service already running, skipping start");
                return;
            }
            Logger.info(TAG, "Starting RTMP playback foreground service");
            Intent intent = new Intent(context, RtmpPlaybackService.class);
            try {
                stopPending = false;
                // started is reset so that a stop arriving before the new startForeground is
                // deferred rather than sent straight to stopService.
                started = false;
                context.startForegroundService(intent);
                // running is set only after the call returns; if the call throws, running stays
                // false and a later start tries again.
                running = true;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to start service: " + e.getMessage(), e);
                running = false;
            }
        }
    }

    public static void stop(Context context) {
        synchronized (stateLock) {
            if (!running) {
                Logger.debug(TAG, "Service not running, skipping stop");
                return;
            }
            // Until startForeground has run, the stop is only recorded; onCreate or onStartCommand
            // calls stopSelf when it sees the flag, and running stays true until onDestroy clears
            // it.
            if (!started) {
                // 服务还在启动中，设置待停止标志
                Logger.warn(TAG, "Service start still pending, defer stop until startForeground");
                stopPending = true;
                return;
            }
            Logger.info(TAG, "Stopping RTMP playback foreground service");
            Intent intent = new Intent(context, RtmpPlaybackService.class);
            try {
                context.stopService(intent);
            } finally {
                // 无论 stopService 是否成功，都标记为非运行中
                running = false;
            }
        }
    }

    // ---------- 生命周期 ----------

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Service onCreate()");
        try {
            Notification notification = buildNotification();
            // startForeground runs before any early return, so the service meets the
            // startForegroundService requirement even on the deferred-stop path.
            startForeground(NOTIFICATION_ID, notification);
            started = true;

            // This read is not under stateLock; a stop that arrives just after it sees started as
            // true and calls stopService directly.
            if (stopPending) {
                Logger.info(TAG, "Deferred stop requested before start completed, stopping now");
                stopPending = false;
                stopSelf();
                return;
            }

            // The locks are taken only on the normal path, so a service stopped through the
            // deferral never holds them.
            acquireWakeLock();
            acquireWifiLock();
            Logger.info(TAG, "startForeground + WakeLock + WifiLock acquired ✅");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start foreground: " + e.getMessage(), e);
            // Both acquire methods catch their own exceptions, so a failure here comes from
            // building the notification or from startForeground, before any lock is taken.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "Service onStartCommand()");
        // 重新声明 startForeground（确保每次启动都保持前台状态）
        try {
            Notification notification = buildNotification();
            startForeground(NOTIFICATION_ID, notification);
            started = true;

            if (stopPending) {
                Logger.info(TAG, "Deferred stop requested, stopping in onStartCommand");
                stopPending = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start foreground in onStartCommand: " + e.getMessage(), e);
            stopSelf();
        }
        // 系统杀灭服务后不自动重启
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "Service onDestroy()");
        releaseWifiLock();
        releaseWakeLock();
        super.onDestroy();
        // Clearing the flags under the lock lets the next start see running as false and launch a
        // fresh service.
        synchronized (stateLock) {
            running = false;
            started = false;
            stopPending = false;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户划掉 App 后，主动停止服务
        Logger.debug(TAG, "Service onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        // stopSelf leaves running true until onDestroy resets it.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---------- WakeLock ----------

    public final void acquireWakeLock() {
        try {
            // Releasing first stops a repeated call from dropping the reference to a lock that is
            // still held.
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "flutter_player_kit_v2:rtmp_playback"
                );
                // 4 小时超时。
                wakeLock.acquire(4 * 60 * 60 * 1000L);
                // After 14,400,000 ms the lock releases itself even if onDestroy never runs;
                // isHeld then returns false and releaseWakeLock skips the release.
                Logger.info(TAG, "WakeLock acquired ✅");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to acquire WakeLock: " + e.getMessage(), e);
        }
    }

    public final void releaseWakeLock() {
        try {
            // The isHeld check avoids releasing a lock that has already timed out, which would
            // throw; the finally block still clears the reference.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.info(TAG, "WakeLock released ✅");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to release WakeLock: " + e.getMessage(), e);
        } finally {
            wakeLock = null;
        }
    }

    // ---------- WifiLock ----------

    public final void acquireWifiLock() {
        try {
            releaseWifiLock();
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "flutter_player_kit_v2:rtmp_wifi"
                );
                // Unlike the wake lock, this lock has no timeout and is held until releaseWifiLock
                // runs.
                wifiLock.acquire();
                Logger.info(TAG, "WifiLock acquired ✅");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to acquire WifiLock: " + e.getMessage(), e);
        }
    }

    public final void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Logger.info(TAG, "WifiLock released ✅");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to release WifiLock: " + e.getMessage(), e);
        } finally {
            wifiLock = null;
        }
    }

    // ---------- 通知 ----------

    public final Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "直播播放", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("保持直播音频播放");
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setSound(null, null);
        // The channel is registered on every build, which is harmless because registering an
        // existing id does not reset the user's settings for that channel.
        nm.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_rtmp_playback)
                .setContentTitle("直播播放中")
                .setContentText("点击返回直播间")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package has no launcher activity, and the
        // notification is then built without a tap action.
        if (launchIntent != null) {
            // NEW_TASK brings an existing task to the front with its activities kept.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and an equal intent, later builds reuse the same PendingIntent;
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }
}
