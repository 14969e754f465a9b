/*
 * Stores a new installation id through SdkIdentityStore.writeIdentity. The function passed copies
 * the SessionConfig with only its getInstallationId() slot replaced.
 */
package app.install;

public final class SecondValueUpdater {
    public final SdkIdentityStore store;
    public SecondValueUpdater(SdkIdentityStore sdkIdentityStore) {
        this.store = sdkIdentityStore;
    }
    public static final SessionConfig applySecondValue(String value, SessionConfig sessionConfig) {
        sessionConfig.getClass();
        // Differs from FirstValueUpdater only in which position takes the new value; all other
        // fields are copied unchanged.
        return sessionConfig.copy(sessionConfig.getId(), sessionConfig.getSchemaVersion(), sessionConfig.getDeviceId(), value, sessionConfig.getKeyAlias(), sessionConfig.getAppKey(), sessionConfig.getServerUrl(), sessionConfig.getCreatedAtMs(), sessionConfig.getLastActiveMs(), sessionConfig.getKeyProbe(), sessionConfig.getPendingSession());
    }
    public final void submitSecondValue(String value) {
        value.getClass();
        this.store.writeIdentity(given -> applySecondValue(value, (SessionConfig) given));
    }
}
