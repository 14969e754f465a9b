/*
 * Lazily opens the SDK identity store once per process through double-checked locking on the
 * singleton, passing the application context rather than the caller's context.
 */
package app.install;

import android.content.Context;

/** Singleton: open the SQLite store exactly once with the application context. */
public final class DatabaseHolder {
    /**
     * Volatile is required so the unlocked first read in getDatabase sees a fully published store.
     */
    public static volatile SdkIdentityStore cached;
    public static final DatabaseHolder INSTANCE = new DatabaseHolder();

    public final SdkIdentityStore getDatabase(Context context) {
        // double-checked：只在首次为空时加锁创建
        SdkIdentityStore store = cached;
        if (store == null) {
            SdkIdentityStore created;
            synchronized (this) {
                // Re-read under the lock so a thread that lost the race returns the store another
                // thread created instead of creating a second one.
                created = cached;
                if (created == null) {
                    Context applicationContext = context.getApplicationContext();
                    created = StorageFactory.createStorage(applicationContext);
                    cached = created;
                }
            }
            return created;
        }
        return store;
    }
}
