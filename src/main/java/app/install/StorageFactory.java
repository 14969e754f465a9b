/*
 * Assembles the storage stack on the application context: a no-backup database helper, its DAO, a
 * keystore vault and the identity store.
 */
package app.install;

import android.content.Context;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public abstract class StorageFactory {
    public static SdkIdentityStore createStorage(Context applicationContext) {
        // The same readiness check decides whether the helper may keep the identity row on
        // rebuild, and the store also receives it.
        Function0 ready = () -> isStorageReady(applicationContext);
        Context context = applicationContext.getApplicationContext();
        // The corruption handler and the store share this flag, so both see the same value.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        InstallPlusDbHelper helper = new InstallPlusDbHelper(new NoBackupContext(Objects.requireNonNull(context)), new CorruptionHandler(atomicBoolean), ready);
        return new SdkIdentityStore(new SdkDatabaseDao(helper), new KeystoreVault(), atomicBoolean, ready);
    }

    public static final boolean isStorageReady(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Storage counts as ready only when DeviceInfo.androidId returns a non-empty string.
        return DeviceInfo.androidId(applicationContext).length() > 0;
    }
}
