/*
 * Keeps prepared upload batches in a SQLite outbox, together with a single shared row of
 * authentication-failure state, so that several helper instances can share one queue. Each helper
 * marks rows with its own random instanceId and a 90-second lease. Rows owned by another live
 * lease are skipped until that lease lapses. A batch enters through enqueue already claimed, or is
 * picked up later through claimNextBatch. It leaves through releaseClaim, rescheduleBatch or
 * deleteBatch. recordAuthFailure pushes every batch past a suspension, and acquireAuthProbe lets
 * one instance test authentication once the suspension has elapsed. Steps that read and then write
 * run inside one transaction.
 */
package app.qoe

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

internal class OutboxDatabase(
    context: Context
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION), SessionPolicy {
    /**
     * Random for each helper object, so a new object cannot reuse an older object's claims or
     * probe until their leases expire.
     */
    @JvmField
    val instanceId = UUID.randomUUID().toString()
    /**
     * Reports zero failures when the state row does not exist yet, which happens before
     * ensureAuthStateRow or recordAuthFailure first runs.
     */
    override fun getAuthState(): AuthenticationState = readableDatabase.rawQuery(
            "SELECT auth_failure_count,auth_suspended_until_ms FROM qoe_upload_state WHERE state_key=?",
            arrayOf(AUTH_STATE_KEY)
        ).use { cursor ->
            if (!cursor.moveToFirst()) AuthenticationState(0, 0L) else AuthenticationState(cursor.getInt(0), cursor.getLong(1))
        }

    /**
     * Returns true only when the row is new, is owned by this instance and survives trimming. A
     * duplicate batchId makes the insert return -1, so the existing row is left unchanged and the
     * result is false.
     */
    override fun enqueue(batch: StoredQoeBatch): Boolean {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("batch_id", batch.batchId)
                put("payload", batch.payload)
                put("event_count", batch.eventCount)
                put("created_at_ms", batch.createdAtMs)
                put("expires_at_ms", batch.expiresAtMs)
                put("next_attempt_at_ms", batch.nextAttemptAtMs)
                put("priority", batch.priority)
                put("claim_owner", instanceId)
                // The lease is measured from createdAtMs rather than the clock, so createdAtMs
                // 1_000 gives a lease until 91_000.
                put("claim_until_ms", batch.createdAtMs + CLAIM_LEASE_MILLIS)
            }
            val inserted = database.insertWithOnConflict("qoe_prepared_batch", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
            // Trimming runs inside the same transaction and can delete the batch just inserted,
            // for example when it has the lowest priority or is already expired; isClaimedByMe
            // then returns false.
            trimToLimits(batch.createdAtMs)
            val claimed = inserted && isClaimedByMe(batch.batchId)
            database.setTransactionSuccessful()
            return claimed
        } finally {
            database.endTransaction()
        }
    }

    /**
     * A row qualifies when it is due and is unowned, has a lapsed lease or is already owned here.
     * At now 1_000, a due row with priority 1 is chosen before a due row with priority 0 whatever
     * their times; equal priorities fall back to the earliest next attempt, then the oldest
     * creation.
     */
    override fun claimNextBatch(nowMs: Long): StoredQoeBatch? {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // Expired rows are removed first so they are never handed out.
            deleteExpired(nowMs)
            val batch = database.rawQuery(
                "SELECT batch_id,payload,event_count,created_at_ms,expires_at_ms,next_attempt_at_ms,priority FROM qoe_prepared_batch " +
                    "WHERE next_attempt_at_ms<=? AND (claim_owner='' OR claim_until_ms<=? OR claim_owner=?) " +
                    "ORDER BY priority DESC,next_attempt_at_ms,created_at_ms LIMIT 1",
                arrayOf(nowMs.toString(), nowMs.toString(), instanceId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    StoredQoeBatch(
                        cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3),
                        cursor.getLong(4), cursor.getLong(5), cursor.getInt(6)
                    )
                }
            }
            // Renewing the lease to now plus 90 seconds keeps other instances from taking the row
            // during the upload.
            if (batch != null) {
                database.execSQL(
                    "UPDATE qoe_prepared_batch SET claim_owner=?,claim_until_ms=? WHERE batch_id=?",
                    arrayOf<Any>(instanceId, nowMs + CLAIM_LEASE_MILLIS, batch.batchId)
                )
            }
            database.setTransactionSuccessful()
            return batch
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The probe can be acquired only after at least one failure has been recorded. For example,
     * with a suspension until 5_000, now 6_000 and a 30_000 window, the probe lasts until 36_000,
     * and another instance calling at 7_000 gets false.
     */
    override fun acquireAuthProbe(nowMs: Long, probeWindowMs: Long): Boolean {
        val database = writableDatabase
        database.beginTransaction()
        try {
            ensureAuthStateRow(database, nowMs)
            // Claims the authentication probe for this instance once the suspension has elapsed and no other owner holds it.
            database.execSQL(
                "UPDATE qoe_upload_state SET probe_owner=?,probe_until_ms=?,updated_at_ms=? " +
                    "WHERE state_key=? AND auth_failure_count>0 AND auth_suspended_until_ms<=? AND (probe_owner='' OR probe_until_ms<=? OR probe_owner=?)",
                arrayOf<Any>(instanceId, saturatedAdd(nowMs, probeWindowMs), nowMs, AUTH_STATE_KEY, nowMs, nowMs, instanceId)
            )
            // execSQL reports no row count, so ownership is confirmed by reading the row back.
            // This also returns true when the probe was already held by this instance.
            val acquired = database.rawQuery(
                "SELECT 1 FROM qoe_upload_state WHERE state_key=? AND probe_owner=? AND probe_until_ms>?",
                arrayOf(AUTH_STATE_KEY, instanceId, nowMs.toString())
            ).use { cursor -> cursor.moveToFirst() }
            database.setTransactionSuccessful()
            return acquired
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Uses the wall clock and no transaction. It only updates, so it does nothing if the row is
     * missing, and batch schedules are left as they are.
     */
    override fun resetAuthState() {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("auth_failure_count", 0)
            put("auth_suspended_until_ms", 0L)
            put("probe_owner", "")
            put("probe_until_ms", 0L)
            put("updated_at_ms", now)
        }
        writableDatabase.update("qoe_upload_state", values, "state_key=?", arrayOf(AUTH_STATE_KEY))
    }

    /**
     * Null when no unexpired row is free or owned here. Rows under another instance's live lease
     * do not count.
     */
    override fun earliestAttemptAtMs(nowMs: Long): Long? = readableDatabase.rawQuery(
        "SELECT MIN(next_attempt_at_ms) FROM qoe_prepared_batch WHERE expires_at_ms>=? AND (claim_owner='' OR claim_until_ms<=? OR claim_owner=?)",
        arrayOf(nowMs.toString(), nowMs.toString(), instanceId)
    ).use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
    }

    /**
     * Matches only rows owned by this instance, so the result is false when the row was deleted or
     * taken over after its lease lapsed. The expiry is not extended.
     */
    override fun releaseClaim(batchId: String, nextAttemptMs: Long): Boolean {
        val values = ContentValues().apply {
            put("next_attempt_at_ms", nextAttemptMs)
            put("claim_owner", "")
            put("claim_until_ms", 0L)
        }
        return writableDatabase.update("qoe_prepared_batch", values, "batch_id=? AND claim_owner=?", arrayOf(batchId, instanceId)) == 1
    }

    /**
     * Besides releasing the claim, this keeps the batch alive for at least 60 seconds past its new
     * attempt time. For example, next 100_000 with expiry 120_000 gives an expiry of 160_000.
     */
    override fun rescheduleBatch(batchId: String, nextAttemptMs: Long): Boolean {
        val statement = writableDatabase.compileStatement(
            "UPDATE qoe_prepared_batch SET next_attempt_at_ms=?,expires_at_ms=MAX(expires_at_ms,?),claim_owner='',claim_until_ms=0 WHERE batch_id=? AND claim_owner=?"
        )
        return statement.use { compiled ->
            compiled.bindLong(1, nextAttemptMs)
            compiled.bindLong(2, saturatedAdd(nextAttemptMs, MINIMUM_RETRY_LIFETIME_MILLIS))
            compiled.bindString(3, batchId)
            compiled.bindString(4, instanceId)
            compiled.executeUpdateDelete() == 1
        }
    }

    /**
     * Each failure picks the next delay from backoffsMs, clamped to the last entry. With backoffs
     * [1_000, 5_000, 30_000] and 4 earlier failures, the new count is 5, the index is clamped to 2
     * and the delay is 30_000. backoffsMs must not be empty, because coerceIn(0, -1) throws.
     */
    override fun recordAuthFailure(nowMs: Long, backoffsMs: LongArray): AuthenticationState {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val currentCount = readAuthState(database).failureCount
            val nextCount = (currentCount + 1).coerceAtMost(Int.MAX_VALUE)
            val delayMs = backoffsMs[(nextCount - 1).coerceIn(0, backoffsMs.lastIndex)]
            val state = AuthenticationState(nextCount, saturatedAdd(nowMs, delayMs))
            val values = ContentValues().apply {
                put("state_key", AUTH_STATE_KEY)
                put("auth_failure_count", state.failureCount)
                put("auth_suspended_until_ms", state.suspendedUntilMs)
                put("probe_owner", "")
                put("probe_until_ms", 0L)
                put("updated_at_ms", nowMs)
            }
            // REPLACE rewrites the whole row, which also ends any probe currently held.
            database.insertWithOnConflict("qoe_upload_state", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Defers every batch until the suspension ends and releases all claims.
            database.execSQL(
                "UPDATE qoe_prepared_batch SET next_attempt_at_ms=MAX(next_attempt_at_ms,?),expires_at_ms=MAX(expires_at_ms,?),claim_owner='',claim_until_ms=0",
                arrayOf(state.suspendedUntilMs, saturatedAdd(state.suspendedUntilMs, MINIMUM_RETRY_LIFETIME_MILLIS))
            )
            database.setTransactionSuccessful()
            return state
        } finally {
            database.endTransaction()
        }
    }

    override fun deleteBatch(batchId: String) {
        writableDatabase.delete("qoe_prepared_batch", "batch_id=?", arrayOf(batchId))
    }

    /**
     * A fresh install builds version 4 directly, and onUpgrade is not called.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """CREATE TABLE qoe_prepared_batch (
                batch_id TEXT PRIMARY KEY,
                payload TEXT NOT NULL,
                event_count INTEGER NOT NULL,
                created_at_ms INTEGER NOT NULL,
                expires_at_ms INTEGER NOT NULL,
                next_attempt_at_ms INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                claim_owner TEXT NOT NULL DEFAULT '',
                claim_until_ms INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // Created in the same step as the table on a fresh install, alongside the created_at_ms
        // ordering that trimming uses.
        database.execSQL("CREATE INDEX qoe_prepared_batch_created_idx ON qoe_prepared_batch(created_at_ms)")
        createUploadStateTable(database)
    }

    /**
     * The blocks add up, so a version 1 database runs all three in order.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN expires_at_ms INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN next_attempt_at_ms INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN priority INTEGER NOT NULL DEFAULT 0")
            // Backfills old rows with a 24-hour expiry from creation and makes them due right
            // away.
            database.execSQL(
                "UPDATE qoe_prepared_batch SET expires_at_ms=created_at_ms+?, next_attempt_at_ms=created_at_ms",
                arrayOf(MAX_BATCH_AGE_MILLIS)
            )
        }
        if (oldVersion < 3) {
            // The defaults leave existing rows unclaimed.
            database.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN claim_owner TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE qoe_prepared_batch ADD COLUMN claim_until_ms INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            // IF NOT EXISTS lets the same call serve both onCreate and the upgrade.
            createUploadStateTable(database)
        }
    }

    /**
     * Deletes one row per pass, lowest priority first and then oldest, until the total payload is
     * at most 10_485_760 bytes and there are at most 1000 rows. Claims are ignored here. The loop
     * ends because the totals reach 0 once the table is empty.
     */
    fun trimToLimits(nowMs: Long) {
        deleteExpired(nowMs)
        while (totalPayloadBytes() > MAX_OUTBOX_BYTES || batchCount() > MAX_PENDING_BATCHES) {
            writableDatabase.execSQL(
                "DELETE FROM qoe_prepared_batch WHERE batch_id=(SELECT batch_id FROM qoe_prepared_batch ORDER BY priority ASC,created_at_ms ASC LIMIT 1)"
            )
        }
    }

    /**
     * The comparison is strict, so a row whose expiry equals nowMs is kept, which matches the >=
     * test in earliestAttemptAtMs.
     */
    fun deleteExpired(nowMs: Long) {
        writableDatabase.delete("qoe_prepared_batch", "expires_at_ms < ?", arrayOf(nowMs.toString()))
    }

    /**
     * Takes the caller's database handle so the read stays inside the caller's transaction.
     */
    fun readAuthState(database: SQLiteDatabase): AuthenticationState = database.rawQuery(
        "SELECT auth_failure_count,auth_suspended_until_ms FROM qoe_upload_state WHERE state_key=?",
        arrayOf(AUTH_STATE_KEY)
    ).use { cursor ->
        if (!cursor.moveToFirst()) AuthenticationState(0, 0L) else AuthenticationState(cursor.getInt(0), cursor.getLong(1))
    }

    fun createUploadStateTable(database: SQLiteDatabase) {
        database.execSQL(
            """CREATE TABLE IF NOT EXISTS qoe_upload_state (
                state_key TEXT PRIMARY KEY,
                auth_failure_count INTEGER NOT NULL DEFAULT 0,
                auth_suspended_until_ms INTEGER NOT NULL DEFAULT 0,
                probe_owner TEXT NOT NULL DEFAULT '',
                probe_until_ms INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0
            )"""
        )
    }

    /**
     * Inserts a row of default values only when none exists, so an existing row, including its
     * updated_at_ms, is left untouched.
     */
    fun ensureAuthStateRow(database: SQLiteDatabase, nowMs: Long) {
        val values = ContentValues().apply {
            put("state_key", AUTH_STATE_KEY)
            put("updated_at_ms", nowMs)
        }
        database.insertWithOnConflict("qoe_upload_state", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun isClaimedByMe(batchId: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM qoe_prepared_batch WHERE batch_id=? AND claim_owner=? LIMIT 1", arrayOf(batchId, instanceId)
    ).use { cursor -> cursor.moveToFirst() }

    /**
     * The cast to BLOB counts encoded bytes rather than characters, and COALESCE gives 0 for an
     * empty table.
     */
    fun totalPayloadBytes(): Long = readableDatabase.rawQuery(
        "SELECT COALESCE(SUM(LENGTH(CAST(payload AS BLOB))),0) FROM qoe_prepared_batch", null
    ).use { cursor ->
        cursor.moveToFirst()
        cursor.getLong(0)
    }

    /**
     * An aggregate always returns exactly one row, so moveToFirst always finds it.
     */
    fun batchCount(): Long = readableDatabase.rawQuery("SELECT COUNT() FROM qoe_prepared_batch", null).use { cursor ->
        cursor.moveToFirst()
        cursor.getLong(0)
    }

    /**
     * For a non-negative increment, this clamps instead of wrapping: saturatedAdd(Long.MAX_VALUE -
     * 10, 60_000) returns Long.MAX_VALUE.
     */
    fun saturatedAdd(value: Long, increment: Long): Long =
        if (value > Long.MAX_VALUE - increment) Long.MAX_VALUE else value + increment

    companion object {
        private const val DATABASE_NAME = "dc_qoe_outbox.db"
        private const val AUTH_STATE_KEY = "authentication"
        /**
         * Lease length, in milliseconds, for both enqueue and claimNextBatch.
         */
        private const val CLAIM_LEASE_MILLIS = 90_000L
        private const val MINIMUM_RETRY_LIFETIME_MILLIS = 60_000L
        /**
         * Used only by the version 2 upgrade backfill.
         */
        private const val MAX_BATCH_AGE_MILLIS = 86_400_000L
        private const val MAX_OUTBOX_BYTES = 10_485_760L
        private const val MAX_PENDING_BATCHES = 1000L
        /**
         * Raising this makes onUpgrade run for existing databases.
         */
        private const val DATABASE_VERSION = 4
    }
}
