/*
 * Reads and writes the SDK's SQLite tables: an identity row, an attribution row, evidence state
 * and launch source, a delivery outbox, completed events and recently seen wake clicks. The
 * methods open a writable database from the helper on each call, even for reads. Queries close
 * their cursors through closeFinally, which attaches a close failure to any exception already
 * thrown. saveIdentity and recordWakeClick run their several statements through runInTransaction
 * so they commit or roll back together. Single inserts use conflict mode 5,
 * SQLiteDatabase.CONFLICT_REPLACE, and checkpointWal is the only method that returns an open
 * cursor.
 */
package app.install;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.io.CloseableKt;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class SdkDatabaseDao {
    /**
     * Projection used by loadDueEvents. Columns are read back by name, so their order here does
     * not matter. Any column the ClickRecord mapping reads must appear here, or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static final String[] OUTBOX_COLUMNS = {"event_id", "attempt_count",
            "http_failure_count", "next_attempt_at_millis", "last_failure"};
    /**
     * Database source for the instance methods and the two static helpers. getWritableDatabase is
     * called again for every operation rather than cached.
     */
    public final InstallPlusDbHelper helper;

    public SdkDatabaseDao(InstallPlusDbHelper installPlusDbHelper) {
        this.helper = installPlusDbHelper;
    }

    /**
     * Returns column 0 of the first row, or null for an empty cursor, and closes the cursor on
     * every path. The inner rethrow hands closeFinally the original throwable, so a failure while
     * closing is added to it as suppressed instead of replacing it.
     */
    public static String readFirstString(Cursor cursor) {
        try {
            String string = cursor.moveToFirst() ? cursor.getString(0) : null;
            CloseableKt.closeFinally(cursor, null);
            return string;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(cursor, th);
                throw th2;
            }
        }
    }

    /**
     * Records a click id, then prunes in two steps. First, rows seen before seenThresholdMillis
     * are deleted. Then only the maxSeenClickIds newest remaining rows by seen_at_millis are kept,
     * with ties broken by the later rowid. For example, with a cap of 256, adding a 257th recent
     * row removes the one with the smallest seen_at_millis. recordWakeClick runs this inside a
     * transaction, so the insert and both deletes commit as one unit.
     */
    public static final Unit insertWakeSeen(SdkDatabaseDao dao,
            long seenThresholdMillis, int maxSeenClickIds, String clickId,
            long seenAtMillis) {
        ContentValues values = new ContentValues();
        values.put("click_id", clickId);
        values.put("seen_at_millis", Long.valueOf(seenAtMillis));
        SQLiteDatabase writableDatabase = dao.helper.getWritableDatabase();
        writableDatabase.getClass();
        // Mode 5 is CONFLICT_REPLACE: if the new row collides with a unique constraint, the old
        // row is replaced instead of the insert failing.
        writableDatabase.insertWithOnConflict("wake_seen", null, values, 5);
        SQLiteDatabase writableDatabase2 = dao.helper.getWritableDatabase();
        writableDatabase2.getClass();
        // The age cut runs before the count cut, so the count limit applies only to rows seen at
        // or after the threshold.
        writableDatabase2.delete("wake_seen", "seen_at_millis < ?",
                new String[]{String.valueOf(seenThresholdMillis)});
        SQLiteDatabase writableDatabase3 = dao.helper.getWritableDatabase();
        writableDatabase3.getClass();
        // Keep only the newest maxSeenClickIds entries
        writableDatabase3.execSQL("DELETE FROM wake_seen WHERE click_id NOT IN (SELECT click_id FROM wake_seen"
                + " ORDER BY seen_at_millis DESC, rowid DESC LIMIT " + maxSeenClickIds + ")");
        return Unit.INSTANCE;
    }

    /**
     * Update-then-insert: the insert runs only when the update changed no rows, and the identity
     * id is added to the values first. insertOrThrow raises SQLException if that insert fails.
     * saveIdentity calls this inside runInTransaction, so the update and insert commit or roll
     * back together.
     */
    public static final Unit upsertIdentity(SdkDatabaseDao dao,
            ContentValues contentValues, SessionConfig identity) {
        SQLiteDatabase writableDatabase = dao.helper.getWritableDatabase();
        writableDatabase.getClass();
        if (writableDatabase.update("sdk_identity", contentValues, "",
                new String[]{identity.getId()}) == 0) {
            contentValues.put("", identity.getId());
            SQLiteDatabase writableDatabase2 = dao.helper.getWritableDatabase();
            writableDatabase2.getClass();
            writableDatabase2.insertOrThrow("sdk_identity", null, contentValues);
        }
        return Unit.INSTANCE;
    }

    /**
     * Makes active-endpoint rows due now. It targets rows that were never attempted and are
     * scheduled later than currentOperationMillis, and sets their next_attempt_at_millis to 0.
     * That value passes the "<= now" test in loadDueEvents for any non-negative now. Rows already
     * attempted keep their schedule. The return value is the number of rows changed.
     */
    public final int releaseDelayedOutbox(long currentOperationMillis) {
        ContentValues values = new ContentValues();
        values.put("next_attempt_at_millis", Long.valueOf(0L));
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        return writableDatabase.update("delivery_outbox", values,
                "endpoint = ? AND attempt_count = 0 AND next_attempt_at_millis > ?",
                new String[]{"active",
                        String.valueOf(currentOperationMillis)});
    }

    /**
     * Returns the attribution row mapped to a ServerConfig, or null when no row matches. The
     * snapshot and terminal JSON columns become null when stored as NULL, while a NULL id throws
     * NullPointerException. The cursor is closed on both return paths and when an exception is
     * thrown.
     */
    public final ServerConfig loadAttribution() {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("attribution_attempt", null, "",
                new String[]{"installplus"}, null, null, null);
        try {
            if (query.moveToFirst()) {
                ServerConfig config = new ServerConfig(Objects.requireNonNull(
                        query.getString(query.getColumnIndexOrThrow(""))),
                        query.getInt(query
                                .getColumnIndexOrThrow("schema_version")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "snapshot_json_enc")) ? null : query.getString(
                                query.getColumnIndexOrThrow(
                                        "snapshot_json_enc")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "terminal_json_enc")) ? null : query.getString(
                                query.getColumnIndexOrThrow(
                                        "terminal_json_enc")),
                        query.getLong(query.getColumnIndexOrThrow(
                                "created_at_millis")),
                        query.getLong(query.getColumnIndexOrThrow(
                                "updated_at_millis")));
                CloseableKt.closeFinally(query, null);
                return config;
            }
            CloseableKt.closeFinally(query, null);
            return null;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th3) {
                CloseableKt.closeFinally(query, th);
                throw th3;
            }
        }
    }

    /**
     * Returns the smallest next_attempt_at_millis in the outbox. Active-endpoint rows are included
     * only when isActiveEvent is true. MIN over no rows still yields one row holding NULL, which
     * the isNull check turns into null. For example, an outbox holding only active rows returns
     * null when isActiveEvent is false.
     */
    public final Long earliestNextAttempt(boolean isActiveEvent) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        StringBuilder m = new StringBuilder(
                "SELECT MIN(next_attempt_at_millis) FROM delivery_outbox");
        m.append(isActiveEvent ? "" : " WHERE endpoint <> 'active'");
        Cursor rawQuery = writableDatabase.rawQuery(m.toString(), null);
        try {
            Long valueOf = (rawQuery.moveToFirst() && !rawQuery.isNull(0)) ?
                    Long.valueOf(rawQuery.getLong(0)) : null;
            CloseableKt.closeFinally(rawQuery, null);
            return valueOf;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(rawQuery, th);
                throw th2;
            }
        }
    }

    /**
     * Runs function0 in a non-exclusive transaction and returns its result.
     * setTransactionSuccessful is reached only if function0 returns normally. If it throws,
     * endTransaction in the finally block rolls back every write made inside it; on success the
     * same call commits.
     */
    public final Object runInTransaction(Function0 function0) {
        function0.getClass();
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        writableDatabase.beginTransactionNonExclusive();
        try {
            Object invoke = function0.invoke();
            writableDatabase.setTransactionSuccessful();
            return invoke;
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Returns up to maxRows outbox rows, ordered by earliest next_attempt_at_millis, then oldest
     * created_at_millis. A row qualifies if its next attempt is at or before
     * currentOperationMillis, or after currentOperationMillis plus 15 minutes (900,000 ms). With
     * now at 1,000,000, that means <= 1,000,000 or > 1,900,000; rows in between are left out.
     * Active-endpoint rows are excluded unless isActiveEvent is true.
     */
    public final ArrayList<ClickRecord> loadDueEvents(long currentOperationMillis,
            int maxRows, boolean isActiveEvent) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("delivery_outbox", OUTBOX_COLUMNS,
                "(next_attempt_at_millis <= ? OR next_attempt_at_millis > ?)"
                        .concat(isActiveEvent ? "" : " AND endpoint <> 'active'"),
                new String[]{String.valueOf(currentOperationMillis),
                        String.valueOf(HttpSupport.INSTANCE.saturatingAdd(
                                currentOperationMillis, 15L * 60L * 1000L))},
                null, null, "next_attempt_at_millis ASC, created_at_millis ASC",
                String.valueOf(maxRows));
        try {
            ArrayList arrayList =
                    new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                // A NULL event_id or last_failure throws NullPointerException. The catch still
                // closes the cursor and rethrows, so no partial list is returned.
                arrayList.add(new ClickRecord(Objects.requireNonNull(
                        query.getString(query.getColumnIndexOrThrow(
                                "event_id"))),
                        query.getInt(query
                                .getColumnIndexOrThrow("attempt_count")),
                        query.getInt(query
                                .getColumnIndexOrThrow("http_failure_count")),
                        query.getLong(query
                                .getColumnIndexOrThrow("next_attempt_at_millis")),
                        Objects.requireNonNull(query.getString(
                                query.getColumnIndexOrThrow("last_failure")))));
            }
            CloseableKt.closeFinally(query, null);
            return arrayList;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * Copies the identity's fields into column values and writes them through upsertIdentity
     * inside a transaction. The first save inserts the row and later saves overwrite it. An update
     * also rewrites created_at_millis with whatever the passed identity holds.
     */
    public final void saveIdentity(SessionConfig identity) {
        ContentValues values = new ContentValues();
        values.put("schema_version", Integer.valueOf(identity.getSchemaVersion()));
        values.put("installation_id", identity.getDeviceId());
        values.put("attribution_attempt_id", identity.getInstallationId());
        values.put("key_alias", identity.getKeyAlias());
        values.put("app_key", identity.getAppKey());
        values.put("server_url", identity.getServerUrl());
        values.put("created_at_millis", Long.valueOf(identity.getCreatedAtMs()));
        values.put("updated_at_millis", Long.valueOf(identity.getLastActiveMs()));
        values.put("key_probe_enc", identity.getKeyProbe());
        values.put("pending_session_enc", identity.getPendingSession());
        runInTransaction(() -> upsertIdentity(this, values, identity));
    }

    /**
     * Writes the whole attribution row with CONFLICT_REPLACE, so a save that collides with the
     * stored row replaces it wholesale, creation time included. It is a single statement, so
     * unlike saveIdentity it needs no transaction.
     */
    public final void saveAttribution(ServerConfig config) {
        config.getClass();
        ContentValues values = new ContentValues();
        values.put("", config.getId());
        values.put("schema_version", Integer.valueOf(config.getSchemaVersion()));
        values.put("snapshot_json_enc", config.getSnapshotJson());
        values.put("terminal_json_enc", config.getTerminalJson());
        values.put("created_at_millis", Long.valueOf(config.getCreatedAtMs()));
        values.put("updated_at_millis", Long.valueOf(config.getUpdatedAtMs()));
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        writableDatabase.insertWithOnConflict("attribution_attempt", null,
                values, 5);
    }

    /**
     * Writes the evidence state as a single replacing insert, with finished stored as 1 or 0.
     * in_flight and skip_native are stored exactly as given, but loadEvidenceState reads a stored
     * 1 in either column back as 2.
     */
    public final void saveEvidenceState(EvidenceState state) {
        ContentValues values = new ContentValues();
        values.put("", "installplus");
        values.put("installation_id", state.installationId);
        values.put("sdk_version", state.sdkVersion);
        values.put("finished", Integer.valueOf(state.finished ? 1 : 0));
        values.put("failures", Integer.valueOf(state.failures));
        values.put("next_attempt_at_millis",
                Long.valueOf(state.nextAttemptAtMillis));
        values.put("in_flight", Integer.valueOf(state.inFlight));
        values.put("skip_native", Integer.valueOf(state.skipNative));
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        writableDatabase.insertWithOnConflict("evidence_state", null, values,
                5);
    }

    /**
     * Records a wake click and prunes old entries in one transaction, capping the table at 256
     * click ids. A failure in any of the three statements rolls back all of them.
     */
    public final void recordWakeClick(String clickId, long seenAtMillis,
            long seenThresholdMillis) {
        runInTransaction(() -> insertWakeSeen(this, seenThresholdMillis, 256,
                clickId, seenAtMillis));
    }

    /**
     * Stores a launch source only when none exists yet for installationId. The first source
     * recorded wins, and later calls return without writing, even when they pass a different
     * source.
     */
    public final void saveLaunchSource(String installationId,
            String launchSource) {
        installationId.getClass();
        if (loadLaunchSource(installationId) != null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("", "installplus");
        values.put("installation_id", installationId);
        values.put("source", launchSource);
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        writableDatabase.insertWithOnConflict("evidence_launch_source", null,
                values, 5);
    }

    /**
     * Stores an event as completed, with its payload and completion time, using CONFLICT_REPLACE.
     * A row colliding on a unique key is replaced rather than the insert failing. isCompleted
     * reads this table by event_id.
     */
    public final void markCompleted(String eventId, String canonicalPayload,
            long completedAtMillis) {
        canonicalPayload.getClass();
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("owner_id", "installplus");
        values.put("canonical_payload_enc", canonicalPayload);
        values.put("completed_at_millis", Long.valueOf(completedAtMillis));
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        writableDatabase.insertWithOnConflict("completed_events", null, values,
                5);
    }

    /**
     * True when any completed_events row has this event_id. Only existence is checked; no column
     * value is read.
     */
    public final boolean isCompleted(String eventId) {
        eventId.getClass();
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("completed_events",
                new String[]{"event_id"}, "event_id = ?",
                new String[]{eventId}, null, null, null);
        try {
            boolean moveToFirst = query.moveToFirst();
            CloseableKt.closeFinally(query, null);
            return moveToFirst;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * True when the click id was recorded at or after sinceMillis. The bound is inclusive: a row
     * seen at 5,000 matches sinceMillis 5,000 but not 5,001. Rows already removed by
     * recordWakeClick's pruning no longer match.
     */
    public final boolean isWakeSeenSince(String clickId, long sinceMillis) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("wake_seen",
                new String[]{"click_id"},
                "click_id = ? AND seen_at_millis >= ?",
                new String[]{clickId, String.valueOf(sinceMillis)}, null, null,
                null);
        try {
            boolean moveToFirst = query.moveToFirst();
            CloseableKt.closeFinally(query, null);
            return moveToFirst;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * Returns null when no evidence row matches. Otherwise it builds an EvidenceState, throwing
     * NullPointerException if installation_id or sdk_version is NULL, and closes the cursor either
     * way.
     */
    public final EvidenceState loadEvidenceState() {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("evidence_state",
                (String[]) StorageErrors.columns.toArray(new String[0]), "", new String[]{"installplus"},
                null, null, null);
        try {
            if (!query.moveToFirst()) {
                CloseableKt.closeFinally(query, null);
                return null;
            }
            String string = query.getString(query.getColumnIndexOrThrow("installation_id"));
            string.getClass();
            String string2 = query
                    .getString(query.getColumnIndexOrThrow("sdk_version"));
            string2.getClass();
            boolean z = query.getInt(
                    query.getColumnIndexOrThrow("finished")) != 0;
            int i = query.getInt(query.getColumnIndexOrThrow("failures"));
            long j = query.getLong(query
                    .getColumnIndexOrThrow("next_attempt_at_millis"));
            int i2 = query
                    .getInt(query.getColumnIndexOrThrow("in_flight"));
            // A stored 1 is read back as 2, and every other value passes through unchanged: 0
            // stays 0, 1 becomes 2, and 2 stays 2. The same mapping is applied to skip_native
            // below.
            if (i2 == 1) {
                i2 = 2;
            }
            int i3 = query
                    .getInt(query.getColumnIndexOrThrow("skip_native"));
            if (i3 == 1) {
                i3 = 2;
            }
            EvidenceState evidenceState = new EvidenceState(string, string2, z,
                    i, j, i2, i3);
            CloseableKt.closeFinally(query, null);
            return evidenceState;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * Returns the source stored for this installation id, or null when there is none.
     * saveLaunchSource relies on that null to decide whether to write.
     */
    public final String loadLaunchSource(String installationId) {
        installationId.getClass();
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query(
                "evidence_launch_source", new String[]{"source"},
                "id = ? AND installation_id = ?",
                new String[]{"installplus", installationId}, null, null, null);
        try {
            String string = query.moveToFirst() ? query.getString(0) : null;
            CloseableKt.closeFinally(query, null);
            return string;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * Returns the identity row as a SessionConfig, or null when it is absent. A null projection
     * reads all columns. Nullable columns map NULL to null, while a NULL id or key_alias throws
     * NullPointerException; the cursor is closed in every case.
     */
    public final SessionConfig loadIdentity() {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("sdk_identity", null, "",
                new String[]{"installplus"}, null, null, null);
        try {
            if (query.moveToFirst()) {
                SessionConfig identity = new SessionConfig(Objects.requireNonNull(query
                                .getString(query.getColumnIndexOrThrow(""))),
                        query.getInt(
                                query.getColumnIndexOrThrow("schema_version")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "installation_id")) ? null : query.getString(
                                query.getColumnIndexOrThrow("installation_id")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "attribution_attempt_id")) ? null : query.getString(
                                query.getColumnIndexOrThrow(
                                        "attribution_attempt_id")),
                        Objects.requireNonNull(query.getString(query
                                .getColumnIndexOrThrow("key_alias"))),
                        query.isNull(query.getColumnIndexOrThrow(
                                "app_key")) ? null : query.getString(
                                query.getColumnIndexOrThrow("app_key")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "server_url")) ? null : query.getString(
                                query.getColumnIndexOrThrow("server_url")),
                        query.getLong(query.getColumnIndexOrThrow(
                                "created_at_millis")),
                        query.getLong(query.getColumnIndexOrThrow(
                                "updated_at_millis")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "key_probe_enc")) ? null : query.getString(
                                query.getColumnIndexOrThrow("key_probe_enc")),
                        query.isNull(query.getColumnIndexOrThrow(
                                "pending_session_enc")) ? null : query.getString(
                                query.getColumnIndexOrThrow(
                                        "pending_session_enc")));
                CloseableKt.closeFinally(query, null);
                return identity;
            }
            CloseableKt.closeFinally(query, null);
            return null;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th3) {
                CloseableKt.closeFinally(query, th);
                throw th3;
            }
        }
    }

    /**
     * True when the outbox holds a row with this event_id, whatever its schedule or endpoint.
     */
    public final boolean hasOutboxEvent(String eventId) {
        eventId.getClass();
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor query = writableDatabase.query("delivery_outbox",
                new String[]{"event_id"}, "event_id = ?",
                new String[]{eventId}, null, null, null);
        try {
            boolean moveToFirst = query.moveToFirst();
            CloseableKt.closeFinally(query, null);
            return moveToFirst;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(query, th);
                throw th2;
            }
        }
    }

    /**
     * Runs caller-supplied SQL with no bind arguments and returns the first column of the first
     * row as a long. It returns 0 when the query yields no rows, so a real 0 cannot be told apart
     * from an empty result.
     */
    public final long queryLong(String sql) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor rawQuery = writableDatabase.rawQuery(sql, null);
        try {
            long j = rawQuery.moveToFirst() ? rawQuery.getLong(0) : 0L;
            CloseableKt.closeFinally(rawQuery, null);
            return j;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(rawQuery, th);
                throw th2;
            }
        }
    }

    /**
     * Requests a passive WAL checkpoint, which copies what it can without waiting on other
     * connections. The cursor is returned open: the caller owns it and must close it. Android
     * cursors run their statement only when first moved or counted, so the checkpoint takes place
     * when the caller reads the cursor.
     */
    public final Cursor checkpointWal() {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.getClass();
        Cursor rawQuery =
                writableDatabase.rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null);
        rawQuery.getClass();
        return rawQuery;
    }
}
