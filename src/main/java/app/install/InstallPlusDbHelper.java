/*
 * Owns the local SQLite schema: identity, attribution attempt, delivery outbox and completed
 * events tables, plus the evidence and wake tables that onOpen adds. Any version change, up or
 * down, runs rebuild. Rebuild drops every user table, recreates the schema and may reinsert the
 * identity row when rebuildAllowed permits. Foreign keys are enabled per connection, so rows owned
 * by the identity row go with it. onOpen runs after create, upgrade or downgrade, so its tables
 * also exist after a rebuild.
 */
package app.install;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kotlin.io.CloseableKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class InstallPlusDbHelper extends SQLiteOpenHelper {
    /**
     * rebuild asks this first, and when it returns false the identity row is not carried over.
     */
    public final Function0 rebuildAllowed;

    /**
     * Kept equal to the version passed to the superclass, and written into a carried-over identity
     * row.
     */
    public final int schemaVersion;

    public InstallPlusDbHelper(NoBackupContext context, CorruptionHandler corruptionHandler, Function0 rebuildAllowed) {
        // Version 4 decides whether onCreate, onUpgrade or onDowngrade runs when the file is
        // opened.
        super(context, "installplus_state.db", null, 4, corruptionHandler);
        this.rebuildAllowed = rebuildAllowed;
        this.schemaVersion = 4;
        // Write-ahead logging lets reads proceed while a write is in progress.
        super.setWriteAheadLoggingEnabled(true);
    }

    // Drops evidence_state when it lacks expected columns, then (re)creates it.
    public static void migrateEvidenceTable(SQLiteDatabase db) {
        Set columns;
        Cursor cursor = db.rawQuery("PRAGMA table_info(`evidence_state`)", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            if (nameIndex < 0) {
                columns = SetsKt.emptySet();
            } else {
                Set names = new LinkedHashSet();
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(nameIndex));
                }
                columns = CollectionsKt.toSet(names);
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, (Throwable) null);
        // Only a table that exists but lacks a required column is dropped. Extra columns are
        // tolerated because containsAll ignores them. The CREATE below then makes a fresh, empty
        // table.
        if (!columns.isEmpty() && !columns.containsAll(StorageErrors.columns)) {
            db.execSQL("DROP TABLE `evidence_state`");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS `evidence_state` (`id` TEXT NOT NULL PRIMARY KEY, `installation_id` TEXT NOT NULL, `sdk_version` TEXT NOT NULL, `finished` INTEGER NOT NULL, `failures` INTEGER NOT NULL, `next_attempt_at_millis` INTEGER NOT NULL, `in_flight` INTEGER NOT NULL DEFAULT 0, `skip_native` INTEGER NOT NULL DEFAULT 0)");
    }

    // Drops all user tables and recreates the schema, keeping the identity row when allowed.
    public final void rebuild(SQLiteDatabase db) {
        ContentValues qualifiedRebuildRecord;
        // This runs before anything is dropped because the identity row must be read while its
        // table still exists.
        boolean rebuildIsAuthorized = ((Boolean) this.rebuildAllowed.invoke()).booleanValue();
        if (rebuildIsAuthorized) {
            try {
                Cursor cursor = db.rawQuery("SELECT installation_id, key_alias, app_key, server_url, created_at_millis, key_probe_enc FROM sdk_identity WHERE id = ?", new String[]{"installplus"});
                try {
                    // The row is kept only when it exists and key_alias (column 1) is non-null,
                    // since it is reinserted under that NOT NULL constraint.
                    if (cursor.moveToFirst() && !cursor.isNull(1)) {
                        ContentValues record = new ContentValues();
                        record.put("id", "installplus");
                        record.put("schema_version", Integer.valueOf(this.schemaVersion));
                        record.put("installation_id", cursor.getString(0));
                        // A fresh attempt id and update time are issued. The installation id, key
                        // alias, app key, server url, creation time and key probe are copied, but
                        // pending_session_enc is not.
                        record.put("attribution_attempt_id", UUID.randomUUID().toString());
                        record.put("key_alias", cursor.getString(1));
                        record.put("app_key", cursor.getString(2));
                        record.put("server_url", cursor.getString(3));
                        record.put("created_at_millis", Long.valueOf(cursor.getLong(4)));
                        record.put("updated_at_millis", Long.valueOf(System.currentTimeMillis()));
                        record.put("key_probe_enc", cursor.getString(5));
                        qualifiedRebuildRecord = record;
                    } else {
                        qualifiedRebuildRecord = null;
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                CloseableKt.closeFinally(cursor, (Throwable) null);
            } catch (Exception e) {
                qualifiedRebuildRecord = null;
            }
        } else {
            qualifiedRebuildRecord = null;
        }
        ArrayList userTables = new ArrayList();
        // Tables with the sqlite_ or android_ prefixes belong to SQLite and the Android framework
        // and are left in place.
        Cursor tablesCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
        try {
            while (tablesCursor.moveToNext()) {
                userTables.add(tablesCursor.getString(0));
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            CloseableKt.closeFinally(tablesCursor, th);
            throw th;
        }
        CloseableKt.closeFinally(tablesCursor, (Throwable) null);
        Iterable orderedTables = CollectionsKt.sortedWith(userTables, new IdentityFirstComparator());
        Iterator tableIterator = orderedTables.iterator();
        // Every user table is dropped, including ones onCreate does not create, so no stale schema
        // survives.
        while (tableIterator.hasNext()) {
            db.execSQL("DROP TABLE IF EXISTS `" + ((String) tableIterator.next()) + '`');
        }
        // onCreate restores only the four core tables and their indexes; wake_seen, evidence_state
        // and evidence_launch_source return when onOpen runs afterwards.
        onCreate(db);
        if (qualifiedRebuildRecord != null) {
            // insertOrThrow makes a failed reinsert surface as an exception instead of silently
            // losing the identity row.
            db.insertOrThrow("sdk_identity", null, qualifiedRebuildRecord);
        }
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        // SQLite enables foreign-key enforcement per connection, so it is set on each configure
        // for the ON DELETE CASCADE clauses to apply.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sdk_identity` (`id` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `installation_id` TEXT, `attribution_attempt_id` TEXT, `key_alias` TEXT NOT NULL, `app_key` TEXT, `server_url` TEXT, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, `key_probe_enc` TEXT, `pending_session_enc` TEXT, PRIMARY KEY(`id`))");
        // This table shares its primary key with sdk_identity, so there is at most one attempt per
        // identity row, and it is deleted with that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attribution_attempt` (`id` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `snapshot_json_enc` TEXT, `terminal_json_enc` TEXT, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Outbox and completed event rows reference the identity row through owner_id and are
        // likewise removed when it is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `delivery_outbox` (`event_id` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `idempotency_key` TEXT, `endpoint` TEXT NOT NULL, `installation_id` TEXT NOT NULL, `event_type` TEXT NOT NULL, `occurrence_key` TEXT NOT NULL, `payload_json_enc` TEXT NOT NULL, `canonical_payload_enc` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `next_attempt_at_millis` INTEGER NOT NULL, `last_failure` TEXT NOT NULL, `http_failure_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`event_id`), FOREIGN KEY(`owner_id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delivery_owner` ON `delivery_outbox` (`owner_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delivery_eligible` ON `delivery_outbox` (`next_attempt_at_millis`, `created_at_millis`)");
        // SQLite treats NULLs as distinct in a unique index, so rows with a null idempotency_key
        // never conflict here.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_delivery_idempotency` ON `delivery_outbox` (`installation_id`, `event_type`, `idempotency_key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `completed_events` (`event_id` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `canonical_payload_enc` TEXT NOT NULL, `completed_at_millis` INTEGER NOT NULL, PRIMARY KEY(`event_id`), FOREIGN KEY(`owner_id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("InstallPlusSdk", "Install+ local database version " + oldVersion + " is newer than " + newVersion + "; local state is discarded and rebuilt");
        // Any downgrade discards local data; only the identity row can survive, as rebuild
        // decides.
        rebuild(db);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // Best-effort: failures in each step are ignored.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `wake_seen` (`click_id` TEXT NOT NULL PRIMARY KEY, `seen_at_millis` INTEGER NOT NULL)");
        } catch (RuntimeException e) {
        }
        // Each step has its own try, so a failed migration does not stop evidence_launch_source
        // from being created.
        try {
            migrateEvidenceTable(db);
        } catch (RuntimeException e2) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `evidence_launch_source` (`id` TEXT NOT NULL PRIMARY KEY, `installation_id` TEXT NOT NULL, `source` TEXT NOT NULL)");
        } catch (RuntimeException e3) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("InstallPlusSdk", "Install+ local database version " + oldVersion + " is older than " + newVersion + "; local state is discarded and rebuilt");
        // Upgrades take the same discard-and-rebuild path as downgrades, with no per-version
        // migration.
        rebuild(db);
    }
}
