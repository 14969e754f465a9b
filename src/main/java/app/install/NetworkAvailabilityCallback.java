/*
 * Connectivity callback that turns a network becoming available into a session-report flush on the
 * shared InstallSessionManager. The flush is skipped once that manager's closed flag is set.
 */
package app.install;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

// 网络可用：若未关闭，补抓一次会话快照；任何异常只记日志。
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final InstallSessionManager runtime;

    public NetworkAvailabilityCallback(InstallSessionManager runtime) {
        super();
        this.runtime = runtime;
    }

    @Override
    public final void onAvailable(Network network) {
        InstallSessionManager runtime = this.runtime;
        try {
            if (!runtime.closed.get()) {
                runtime.sessionReporter.flush("network");
                return;
            }
        } catch (Throwable t) {
            // The log call is itself guarded, so a failure while logging cannot escape onAvailable
            // back into the connectivity framework.
            try {
                Log.w("InstallPlusSdk", "g05 failed: ".concat(t.getClass().getSimpleName()));
            } catch (Throwable ignored) {}
        }
    }
}
