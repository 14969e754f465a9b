/*
 * Handles SQLite corruption of the SDK's local state. It logs the error and lets the platform
 * default handler delete the database. It then sets the shared flag, so the owner can see that the
 * state and installation identity are being rebuilt.
 */
package app.install;

import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CorruptionHandler implements DatabaseErrorHandler {
    public final AtomicBoolean corrupted;

    public CorruptionHandler(AtomicBoolean corrupted) {
        this.corrupted = corrupted;
    }

    @Override // android.database.DatabaseErrorHandler
    public final void onCorruption(SQLiteDatabase database) {
        database.getClass();
        Log.e("InstallPlusSdk", "Install+ local state database is corrupt; it is deleted and rebuilt with a new installation identity");
        new DefaultDatabaseErrorHandler().onCorruption(database);
        // Set only after the default handler has returned.
        this.corrupted.set(true);
    }
}
