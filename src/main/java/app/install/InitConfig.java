/*
 * Immutable bundle handed between initialization steps. The fields are final, but the constructor
 * stores the given objects by reference and does not copy them.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

/**
 * 初始化完成所需的共享依赖 holder：持有 [store]、原始 [configuration] 以及 [blocking]。
 */
public final class InitConfig implements Marker {
    public final DurableConfig store;
    public final InstallPlusSdk.Configuration configuration;
    public final BlockingResult blocking;

    public InitConfig(DurableConfig store, InstallPlusSdk.Configuration configuration, BlockingResult blocking) {
        this.store = store;
        this.configuration = configuration;
        this.blocking = blocking;
    }
}
