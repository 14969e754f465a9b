package app.stream;

/**
 * Process-wide state held in static volatile fields. Each field is read on its own.
 */
public final class SdkGlobalSettings {
    public static final SdkGlobalSettings INSTANCE = new SdkGlobalSettings();

    public static volatile boolean pending = false;
    public static volatile String proxyAddress = "";
    public static volatile int logLevel = 5;

    public final boolean isPending() {
        return pending;
    }

    public final String getProxyAddress() {
        return proxyAddress;
    }

    public final int getLogLevel() {
        return logLevel;
    }

    public final void setProxyAddress(String value) {
        SdkGlobalSettings.proxyAddress = value;
    }

    /**
     * Setting the log level also clears pending; setting the proxy address does not.
     */
    public final void setLogLevel(int value) {
        pending = false;
        logLevel = value;
    }
}
