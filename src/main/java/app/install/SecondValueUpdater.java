package app.install;

public final class SecondValueUpdater {
    public final SdkIdentityStore store;
    public SecondValueUpdater(SdkIdentityStore sdkIdentityStore) {
        this.store = sdkIdentityStore;
    }
    public static final SessionConfig applySecondValue(String value, SessionConfig sessionConfig) {
        sessionConfig.getClass();
        return SessionConfig.copy$default(sessionConfig, null, value, null, null, null, 0L, null, null, 2039);
    }
    public final void submitSecondValue(String value) {
        value.getClass();
        this.store.writeIdentity(given -> applySecondValue(value, (SessionConfig) given));
    }
}
