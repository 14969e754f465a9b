package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

/**
 * 初始化完成所需的共享依赖 holder：持有 [store]、原始 [configuration] 以及 [logger]。
 */
public final class InitConfig implements Marker {
    public final SessionStore store;
    public final InstallPlusSdk.Configuration configuration;
    public final DiagnosticLogger logger;

    /**
     * Each value is stored as given, and none is checked for null.
     */
    public InitConfig(SessionStore store, InstallPlusSdk.Configuration configuration, DiagnosticLogger logger) {
        this.store = store;
        this.configuration = configuration;
        this.logger = logger;
    }
}
