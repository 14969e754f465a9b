package app.install;

public final class FirstValueUpdater {
    public final SdkIdentityStore store;

    public FirstValueUpdater(SdkIdentityStore sdkIdentityStore) {
        this.store = sdkIdentityStore;
    }

    public static final SessionConfig applyValue(String value, SessionConfig sessionConfig) {
        sessionConfig.getClass();
        return SessionConfig.copy$default(sessionConfig, value, null, null, null, null, 0L, null, null, 2043);
    }

    public final void submitValue(String value) {
        value.getClass();
        this.store.writeIdentity(given -> applyValue(value, (SessionConfig) given));
    }
}
