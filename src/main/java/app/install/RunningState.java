/*
 * Immutable bundle the coordinator keeps once startup finishes: the durable config, the public
 * configuration, the InstallPlusSdk instance, the InstallSessionManager beneath it, and the
 * BlockingResult, all assigned once in the constructor.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

/** Coordinator state once startup has produced {@code sdk} over {@code manager}. */
public final class RunningState implements Marker {
    public final DurableConfig durableConfig;
    public final InstallPlusSdk.Configuration configuration;
    public final InstallPlusSdk sdk;
    public final InstallSessionManager manager;
    public final BlockingResult blocking;

    public RunningState(DurableConfig durableConfig, InstallPlusSdk.Configuration configuration, InstallPlusSdk sdk, InstallSessionManager manager, BlockingResult blocking) {
        this.durableConfig = durableConfig;
        this.configuration = configuration;
        this.sdk = sdk;
        this.manager = manager;
        this.blocking = blocking;
    }
}
