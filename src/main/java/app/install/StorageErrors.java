/*
 * Classifies storage failures. wrap turns any exception into a StorageException and sets its flag
 * for the eight listed SQLite exception types; columns holds a fixed list of seven column names.
 */
package app.install;

import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.util.List;

public abstract class StorageErrors {
    public static final List columns = kotlin.collections.CollectionsKt.listOf(new String[]{"installation_id", "sdk_version", "finished",
            "failures", "next_attempt_at_millis", "in_flight", "skip_native"});

    /** 包装为 [StorageException]；第三个参数仅在下列 SQLite 故障类型时为 true。 */
    public static final StorageException wrap(String message, Exception error) {
        // instanceof also matches subclasses of the listed types. Every other exception, including
        // a plain SQLiteException or a null error, leaves the flag false.
        return new StorageException(message, error,
                error instanceof SQLiteDiskIOException
                || error instanceof SQLiteFullException
                || error instanceof SQLiteDatabaseLockedException
                || error instanceof SQLiteCantOpenDatabaseException
                || error instanceof SQLiteDatabaseCorruptException
                || error instanceof SQLiteReadOnlyDatabaseException
                || error instanceof SQLiteAccessPermException
                || error instanceof SQLiteOutOfMemoryException);
    }
}
