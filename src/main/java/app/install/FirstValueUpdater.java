/*
 * Stores a new device id by calling SdkIdentityStore.writeIdentity with a function that copies the
 * SessionConfig. Only the getDeviceId() slot of the copy is replaced.
 */
package app.install;

public final class FirstValueUpdater {
    public final SdkIdentityStore store;

    public FirstValueUpdater(SdkIdentityStore sdkIdentityStore) {
        this.store = sdkIdentityStore;
    }

    public static final SessionConfig applyValue(String value, SessionConfig sessionConfig) {
        sessionConfig.getClass();
        // Every other field is carried over from the current config by position.
        return sessionConfig.copy(sessionConfig.getId(), sessionConfig.getSchemaVersion(), value, sessionConfig.getInstallationId(), sessionConfig.getKeyAlias(), sessionConfig.getAppKey(), sessionConfig.getServerUrl(), sessionConfig.getCreatedAtMs(), sessionConfig.getLastActiveMs(), sessionConfig.getKeyProbe(), sessionConfig.getPendingSession());
    }

    public final void submitValue(String value) {
        value.getClass();
        this.store.writeIdentity(given -> applyValue(value, (SessionConfig) given));
    }
}
