/*
 * Builds one process-wide log uploader on the first init and supplies everything it needs through
 * DiagnosticsEnvironment. That covers storage directories, a file lock and processed-id store, a
 * lazily created session report, upload headers and fields, crash-report hooks and a single daemon
 * thread for scheduled work. init publishes the uploader under a lock, subscribes it to SDK events
 * so runtime settings are reapplied, and starts its run loop. Finish reasons reported through
 * recordState collect in the shared listeners map.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Build;

import app.qoe.PackageInfoReader;
import app.stream.Logger;
import app.stream.ClosableResource;
import app.stream.LocalLogController;
import app.stream.LocalLogManager;
import app.stream.LocalLogState;
import app.stream.LogLevel;
import app.stream.SdkGlobalSettings;
import app.stream.SdkManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class DiagnosticsHost {
    public static final DiagnosticsHost instance = new DiagnosticsHost();
    /**
     * Keyed finish reasons written by recordState; a later report for the same key replaces the
     * earlier one.
     */
    public static final ConcurrentHashMap<String, FinishReason> listeners = new ConcurrentHashMap();
    /**
     * Volatile so the unlocked check in init sees an uploader published by another thread.
     */
    public static volatile LogUploader diagnostics;
    public static final Object lock = new Object();

    public static final ConcurrentHashMap getListeners() {
        return listeners;
    }

    public final void init(Context context) {
        // Double-checked: the unlocked test skips the lock once the uploader is set, and the
        // locked test stops two racing callers from each creating one. Only the caller that
        // created the uploader goes on to register the listener and call scheduleRun, so these run
        // once.
        if (diagnostics != null) return;
        LogUploader uploader;
        Object obj = lock;
        synchronized (obj) {
            if (diagnostics != null) return;
            DiagnosticsEnvironment env = new DiagnosticsEnvironment(Objects.requireNonNull(context.getApplicationContext()));
            uploader = new LogUploader(env);
            diagnostics = uploader;
        }
        // Each SDK event reapplies the current runtime settings to the uploader.
        SdkManager.INSTANCE.addEventListener(() -> {
            uploader.applyConfig(SdkManager.INSTANCE.getSettings().getRuntime());
            return Unit.INSTANCE;
        });
        uploader.scheduleRun();
    }

    public static final class DiagnosticsEnvironment implements LogUploader.Host {
        public final Context context;
        public final File storageDir;
        public final ScheduledExecutorService scheduler;
        public final ProcessFileLock store;
        public final ProcessedIdStore state;
        public final Lazy configLazy;

        public DiagnosticsEnvironment(Context applicationContext) {
            this.context = applicationContext;
            this.storageDir = ProcessedIdStore.Companion.diagDir(applicationContext.getFilesDir());
            this.scheduler = Executors.newSingleThreadScheduledExecutor(DiagnosticsEnvironment::newDiagThread);
            // store must be assigned before state, because getSessionLock returns this field and
            // would otherwise pass null.
            this.store = new ProcessFileLock(this.storageDir);
            this.state = new ProcessedIdStore(this.storageDir, getSessionLock());
            // SessionReport 推迟到首次 getUploadConfig 时创建。
            this.configLazy = LazyKt.lazy(() -> createConfig(this));
            // 删除残留的状态文件与指纹文件；失败忽略。
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"state.a.json", "state.b.json", "fingerprint.key"})) {
                try {
                    Result.Companion companion = Result.Companion;
                    new File(this.storageDir, name).delete();
                } catch (Throwable e) {
                    Result.Companion companion2 = Result.Companion;
                    ResultKt.createFailure(e);
                }
            }
        }

        /**
         * Daemon so the diagnostics thread never keeps the process alive; the executor has only
         * this one thread, so posted blocks run one at a time.
         */
        public static Thread newDiagThread(Runnable r) {
            Thread t = new Thread(r, "dc-diag");
            t.setDaemon(true);
            return t;
        }

        /**
         * Lives under the cache directory, apart from storageDir, which is derived from the files
         * directory.
         */
        public static SessionReport createConfig(DiagnosticsEnvironment env) {
            return new SessionReport(new File(env.context.getCacheDir(), "dc/diag"));
        }

        @Override
        public String getDeviceId() {
            return "2.2.1";
        }

        @Override
        public SessionReport getUploadConfig() {
            // The report is created on the first call, and the same instance is returned
            // afterwards.
            return (SessionReport) configLazy.getValue();
        }

        @Override
        public ClosableResource getSnapshot() {
            return LocalLogManager.INSTANCE.startExport();
        }

        @Override
        public String getProxyAddress() {
            return SdkGlobalSettings.INSTANCE.getProxyAddress();
        }

        @Override
        public TimeSource getClock() {
            return MonotonicClock.instance.getClock();
        }

        @Override
        public double getSpeedLimit() {
            return System.currentTimeMillis() / 1000.0;
        }

        @Override
        public ProcessFileLock getSessionLock() {
            return store;
        }

        @Override
        public String getLogDir() {
            return LocalLogManager.INSTANCE.getProcessName();
        }

        @Override
        public void logLine(String string) {
            Logger.info("SDKDiag", "[LogUpload] " + string);
        }

        @Override
        public ProcessedIdStore getTaskStore() {
            return state;
        }

        @Override
        public File getZipFile() {
            // Returns the parent of the log manager's directory, or null when it has none.
            File dir = LocalLogManager.INSTANCE.getLogDir();
            return dir != null ? dir.getParentFile() : null;
        }

        @Override
        public Long getDeadline() {
            return CrashReporter.INSTANCE.getIncidentTimestamp();
        }

        @Override
        public void setFlags(java.util.List list) {
            CrashReporter.INSTANCE.clearIfUploaded(list);
        }

        @Override
        public Map getHeaders() {
            Object ret;
            // Any failure reading package info becomes a Result.Failure and is sent as an empty
            // appVersion instead of aborting the header map.
            try {
                Result.Companion companion = Result.Companion;
                ret = new PackageInfoReader(this.context).readAppInfo().getAppVersion();
            } catch (Throwable e) {
                Result.Companion companion2 = Result.Companion;
                ret = ResultKt.createFailure(e);
            }
            String appVersionOrEmpty = (String) (ret instanceof Result.Failure ? "" : ret);
            // deviceModel trims the joined string, so an empty manufacturer with model X yields X
            // rather than a leading space.
            return MapsKt.mapOf(
                TuplesKt.to("installId", SdkManager.INSTANCE.getInstallId()),
                TuplesKt.to("sdkVersion", "2.2.1"),
                TuplesKt.to("sdkChannel", "dc"),
                TuplesKt.to("appVersion", appVersionOrEmpty),
                TuplesKt.to("bundleId", this.context.getPackageName()),
                TuplesKt.to("osVersion", "Android " + Build.VERSION.RELEASE),
                TuplesKt.to("deviceModel", StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString()),
                TuplesKt.to("buildConfig", "RELEASE"),
                TuplesKt.to("platform", "android")
            );
        }

        @Override
        public Map getExtras() {
            return SdkManager.INSTANCE.getSettings().getRuntime();
        }

        @Override
        public void recordState(String key, FinishReason state) {
            DiagnosticsHost.getListeners().put(key, state);
        }

        @Override
        public Map getFields() {
            LocalLogController ctrl = LocalLogController.INSTANCE;
            Pair stateEntry = TuplesKt.to("state", ctrl.resolveLogSwitch().getWireName());
            LogLevel remoteLevel = LocalLogManager.INSTANCE.getLogLevel();
            String level = remoteLevel != null ? remoteLevel.getWireName() : null;
            // Level falls back in order: the remote log level's wire name, then host when the host
            // switch is ON, else an empty string, so the returned map never carries a null level.
            if (level == null) {
                if (ctrl.getHostState() == LocalLogState.ON) {
                    level = "host";
                } else {
                    level = "";
                }
            }
            return MapsKt.mapOf(stateEntry, TuplesKt.to("level", level));
        }

        @Override
        public Uploader newUploadClient(java.util.List pins) {
            // Each call builds a new client from the given pins on top of PinnedLogClient's
            // default client.
            return new PinnedLogClient(pins, PinnedLogClient.Companion.getDefaultClient());
        }

        @Override
        public void post(final Function0 block) {
            // Blocks run on the single dc-diag thread in submission order, which serialises
            // uploader work.
            this.scheduler.execute(() -> block.invoke());
        }

        @Override
        public void postDelayed(long delay, final Function0 block) {
            // Delay is in milliseconds; delayed blocks share the thread used by post, so a long
            // task postpones them.
            this.scheduler.schedule(() -> block.invoke(), delay, TimeUnit.MILLISECONDS);
        }
    }
}
