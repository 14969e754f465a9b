/*
 * Keeps an encrypted queue of outgoing events in delivery_outbox and a record of delivered events
 * in completed_events. upsert and replace go through enqueueEvent, which skips ids that are
 * already completed or queued after comparing their canonical payloads, then encrypts the new
 * event and evicts old rows to stay under count and byte limits. listEligible decodes due rows
 * back into Event objects and overlays the columns that retries rewrite. update moves a row into
 * completed_events through markEventComplete. Every encrypted column is tied to bytes derived from
 * its own PayloadKeys function and the event id, so a read must use the same function the write
 * used.
 */
package app.install

import android.content.ContentValues
import android.util.Log

/**
 * Outbox store over the delivery_outbox and completed_events tables. Every method rethrows
 * StorageException, ConcurrentStartException and IdempotencyConflict unchanged and wraps any other exception
 * with StorageErrors.wrap, so callers only see those types. The three typed catches must stay ahead of
 * the catch-all, or they would be wrapped too.
 */
internal class EventOutbox(private val storage: SdkIdentityStore) : SessionStore {
    /**
     * Runs enqueueEvent's existence checks, evictions and insert inside one runInTransaction call.
     */
    override fun upsert(event: Event) {
        try {
            storage.database.runInTransaction { enqueueEvent(event) }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while enqueueing event", error)
        }
    }

    /**
     * Deletes the outbox row and stores the payload in completed_events through markEventComplete,
     * in one transaction; load later returns this payload.
     */
    override fun update(eventId: String, payload: String) {
        try {
            storage.database.runInTransaction { storage.markEventComplete(eventId, payload) }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while marking event complete", error)
        }
    }

    /**
     * Deletes the old row and enqueues the replacement in one transaction. If the replacement id
     * is already completed, or is a different id still queued, enqueueEvent only compares payloads
     * and returns, so the old row ends up gone and nothing new is inserted.
     */
    override fun replace(oldEventId: String, replacement: Event) {
        try {
            storage.database.runInTransaction {
                storage.database.helper.writableDatabase.delete(
                    "delivery_outbox",
                    "event_id = ?",
                    arrayOf(oldEventId),
                )
                enqueueEvent(replacement)
            }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while replacing event", error)
        }
    }

    /**
     * A single delete with no transaction; an unknown id deletes nothing and raises no error, and
     * completed_events is not touched.
     */
    override fun remove(eventId: String) {
        try {
            storage.database.helper.writableDatabase.delete(
                "delivery_outbox",
                "event_id = ?",
                arrayOf(eventId),
            )
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while deleting event", error)
        }
    }

    /**
     * Returns the canonical payload that markEventComplete stored, or null when the id has no
     * completed row; an event that is only queued also gives null.
     */
    override fun load(eventId: String): String? {
        try {
            // This must be the same completedEventsPayloadKey value markEventComplete used when it
            // encrypted the row, or decrypt gets different bytes.
            val aad = PayloadKeys.completedEventsPayloadKey(eventId)
            val encrypted =
                SdkDatabaseDao.readFirstString(
                    storage.database.helper.writableDatabase.query(
                        "completed_events",
                        arrayOf("canonical_payload_enc"),
                        "event_id = ?",
                        arrayOf(eventId),
                        null,
                        null,
                        null,
                    ),
                ) ?: return null
            return storage.keystore.decrypt(
                storage.readKeyAlias(),
                SdkIdentityStore.domainSeparatedBytes(aad),
                encrypted,
            )
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while reading completed event", error)
        }
    }

    /**
     * True when the id is either completed or still queued; the two lookups are separate calls
     * outside a transaction.
     */
    override fun contains(eventId: String): Boolean {
        try {
            return storage.database.isCompleted(eventId) || storage.database.hasOutboxEvent(eventId)
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while checking event existence", error)
        }
    }

    override fun listEligible(nowMillis: Long, batchSize: Int, activeOnly: Boolean): List<Event> =
        try {
            // batchSize is capped at 100, so a request for 500 reads at most 100 due rows.
            storage.database.loadDueEvents(nowMillis, batchSize.coerceAtMost(100), activeOnly)
                .mapNotNull { record ->
                    try {
                        record.toEvent()
                    } catch (error: StorageException) {
                        // When decoding throws StorageException (for example, the JSON is not an
                        // object), the row goes to retryOrDrop with its HTTP failure count and
                        // message, or a fixed name if the message is empty, and is left out of the
                        // result, so one bad row does not fail the batch. The
                        // IllegalStateException that readColumn throws for a vanished row is not
                        // caught here and fails the whole call through the outer catch-all.
                        retryOrDrop(
                            record.eventId,
                            record.httpFailures,
                            error.message.orEmpty().ifEmpty { "StorageInstallPlusException" },
                            nowMillis,
                            this,
                            { message -> logWarning(message) },
                        )
                        null
                    }
                }
                .filter { isExpired(it, nowMillis) }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while reading eligible events", error)
        }

    override fun countBefore(cutoffMillis: Long): Int =
        try {
            // Returns the Int from releaseDelayedOutbox unchanged; no runInTransaction wraps it
            // here.
            storage.database.releaseDelayedOutbox(cutoffMillis)
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while promoting delayed active events", error)
        }

    override fun oldestId(activeOnly: Boolean): Long? =
        try {
            // Passes earliestNextAttempt's result through, null included.
            storage.database.earliestNextAttempt(activeOnly)
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while reading event schedule", error)
        }

    /**
     * rowId is an outbox event_id; the read of the current counts and the update in recordRetry
     * run in one transaction.
     */
    override fun insert(rowId: String, reason: String, nowMillis: Long, oldestOverride: Long?, countFailure: Boolean) {
        try {
            storage.database.runInTransaction {
                storage.recordRetry(rowId, oldestOverride, countFailure, nowMillis, reason)
            }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while recording event retry", error)
        }
    }

    /**
     * Rebuilds an Event from two encrypted columns of the row. The JSON column keeps the values
     * written at enqueue time, so the copy at the end takes canonicalPayload from its own column
     * and takes attempts, HTTP failures, next attempt and last failure from the row columns that
     * recordRetry keeps updating.
     */
    private fun ClickRecord.toEvent(): Event {
        val storedJson = readColumn(eventId, "payload_json_enc")
        val canonicalPayload = readColumn(eventId, "canonical_payload_enc")
        val payload =
            storage.keystore.decrypt(
                storage.readKeyAlias(),
                SdkIdentityStore.domainSeparatedBytes(PayloadKeys.outboxPayloadJsonKey(eventId)),
                storedJson,
            )
        // Any JSON value that is not an object, such as an array, throws StorageException, which
        // listEligible routes to retryOrDrop.
        val map = JsonCodec.parse(payload) as? Map<*, *>
            ?: throw StorageException("event payload JSON must be an object")
        // These four fields are checked before the defaults below apply.
        SnapshotParser.requireString(map, "eventId", false)
        SnapshotParser.requireString(map, "type", false)
        SnapshotParser.requireString(map, "occurrenceKey", false)
        SnapshotParser.requireString(map, "occurredAt", false)
        return Event(
            eventId = map["eventId"]?.toString() ?: "",
            type = map["type"]?.toString() ?: "",
            occurrenceKey = map["occurrenceKey"]?.toString() ?: "",
            occurredAt = map["occurredAt"]?.toString()?.takeIf { it.isNotEmpty() } ?: DateUtils.formatIsoNow(),
            params = ResultBuilder.toStringMap(map["params"]),
            installationId = map["installationId"]?.toString() ?: "",
            endpoint = map["endpoint"]?.toString() ?: "event",
            idempotencyKey = map["idempotencyKey"]?.toString()?.takeIf { it.isNotEmpty() },
            canonicalPayload = map["canonicalPayload"]?.toString() ?: "",
            attemptCount = (map["attemptCount"] as? Number)?.toInt() ?: 0,
            nextAttemptAtMillis = (map["nextAttemptAtMillis"] as? Number)?.toLong() ?: 0L,
            lastFailure = map["lastFailure"]?.toString() ?: "",
            clockOffsetMillis = (map["clockOffsetMillis"] as? Number)?.toLong() ?: 0L,
            clockLearned = (map["clockLearned"] as? Boolean) ?: true,
            endedClockLearned = (map["endedClockLearned"] as? Boolean) ?: true,
        ).copy(
            canonicalPayload =
                storage.keystore.decrypt(
                    storage.readKeyAlias(),
                    SdkIdentityStore.domainSeparatedBytes(PayloadKeys.outboxCanonicalPayloadKey(eventId)),
                    canonicalPayload,
                ),
            attemptCount = attempts,
            httpFailureCount = httpFailures,
            nextAttemptAtMillis = nextAttemptAtMillis,
            lastFailure = lastFailure,
        )
    }

    /**
     * Reads one column of the event's outbox row. A failed query is wrapped with the column name.
     * A missing row makes error throw IllegalStateException outside that try, so it is not wrapped
     * here.
     */
    private fun readColumn(eventId: String, column: String): String {
        val value =
            try {
                SdkDatabaseDao.readFirstString(
                    storage.database.helper.writableDatabase.query(
                        "delivery_outbox",
                        arrayOf(column),
                        "event_id = ?",
                        arrayOf(eventId),
                        null,
                        null,
                        null,
                    ),
                )
            } catch (error: Exception) {
                throw StorageErrors.wrap("event row column $column is unreadable", error)
            }
        return value ?: error("event row disappeared while reading $column")
    }

    /**
     * Enqueues one event at most per id. An id that is already completed or queued is never
     * inserted again: its stored canonical payload is decrypted and given to assertSameKey with
     * the new payload, and the method returns.
     */
    private fun enqueueEvent(event: Event) {
        val completedEncrypted =
            SdkDatabaseDao.readFirstString(
                storage.database.helper.writableDatabase.query(
                    "completed_events",
                    arrayOf("canonical_payload_enc"),
                    "event_id = ?",
                    arrayOf(event.eventId),
                    null,
                    null,
                    null,
                ),
            )
        val completedPayload =
            if (completedEncrypted != null) {
                storage.keystore.decrypt(
                    storage.readKeyAlias(),
                    SdkIdentityStore.domainSeparatedBytes(PayloadKeys.completedEventsPayloadKey(event.eventId)),
                    completedEncrypted,
                )
            } else {
                null
            }
        // A completed id returns without touching the outbox, so resending a delivered event
        // stores nothing.
        if (completedPayload != null) {
            assertSameKey(completedPayload, event.canonicalPayload)
            return
        }
        val existingPayload =
            SdkDatabaseDao.readFirstString(
                storage.database.helper.writableDatabase.query(
                    "delivery_outbox",
                    arrayOf("canonical_payload_enc"),
                    "event_id = ?",
                    arrayOf(event.eventId),
                    null,
                    null,
                    null,
                ),
            )
        // An id already queued keeps its existing row; the new event's attempt count and schedule
        // are ignored.
        if (existingPayload != null) {
            assertSameKey(
                storage.keystore.decrypt(
                    storage.readKeyAlias(),
                    SdkIdentityStore.domainSeparatedBytes(PayloadKeys.outboxCanonicalPayloadKey(event.eventId)),
                    existingPayload,
                ),
                event.canonicalPayload,
            )
            return
        }

        // Read before eviction and stored as created_at_millis, the column that eviction order
        // uses.
        val createdAt = System.currentTimeMillis()
        // The canonical payload is stored in its own column, so it is left out of the JSON.
        val builder = StringBuilder()
        JsonCodec.writeValue(
            mapOf(
                "eventId" to event.eventId,
                "type" to event.type,
                "occurrenceKey" to event.occurrenceKey,
                "occurredAt" to event.occurredAt,
                "params" to event.params,
                "installationId" to event.installationId,
                "endpoint" to event.endpoint,
                "idempotencyKey" to event.idempotencyKey,
                "canonicalPayload" to event.canonicalPayload,
                "attemptCount" to event.attemptCount,
                "nextAttemptAtMillis" to event.nextAttemptAtMillis,
                "lastFailure" to event.lastFailure,
                "clockOffsetMillis" to event.clockOffsetMillis,
                "clockLearned" to event.clockLearned,
                "endedClockLearned" to event.endedClockLearned,
            ) - "canonicalPayload",
            builder,
        )
        val payloadJson = builder.toString()
        // Each of the two columns has its own key derivation; toEvent must decrypt each column
        // with the matching one.
        val encryptedPayload =
            storage.keystore.encrypt(
                storage.readKeyAlias(),
                SdkIdentityStore.domainSeparatedBytes(PayloadKeys.outboxPayloadJsonKey(event.eventId)),
                payloadJson,
            )
        val encryptedCanonical =
            storage.keystore.encrypt(
                storage.readKeyAlias(),
                SdkIdentityStore.domainSeparatedBytes(PayloadKeys.outboxCanonicalPayloadKey(event.eventId)),
                event.canonicalPayload,
            )
        // Must match the WHERE clause of the first victim query below, or the eviction order and
        // the drop rule disagree.
        val replaceable = event.endpoint == "active" || event.type == "app_session"
        // Counts encrypted string lengths, the same measure the loop's SUM(LENGTH(...)) adds up,
        // against 33554432 bytes (32 × 1024 × 1024).
        val reserved =
            encryptedPayload.length.toLong() + encryptedCanonical.length.toLong()

        // Evict the oldest rows, replaceable ones first, until the new row fits the outbox limits.
        while (
            storage.database.queryLong("SELECT COUNT(*) FROM delivery_outbox").toInt() >= 5000 ||
            storage.database.queryLong(
                "SELECT COALESCE(SUM(LENGTH(payload_json_enc) + LENGTH(canonical_payload_enc)), 0) FROM delivery_outbox",
            ) + reserved > 33554432L
        ) {
            // Victim order: the oldest replaceable row if one exists; otherwise, for a
            // non-replaceable new event, the oldest row of any kind. A replaceable event never
            // evicts a non-replaceable row.
            val victim =
                SdkDatabaseDao.readFirstString(
                    storage.database.helper.writableDatabase.rawQuery(
                        "SELECT event_id FROM delivery_outbox WHERE endpoint = 'active' OR event_type = 'app_session' ORDER BY created_at_millis ASC LIMIT 1",
                        null,
                    ),
                )
                    ?: if (!replaceable) {
                        SdkDatabaseDao.readFirstString(
                            storage.database.helper.writableDatabase.rawQuery(
                                "SELECT event_id FROM delivery_outbox ORDER BY created_at_millis ASC LIMIT 1",
                                null,
                            ),
                        )
                    } else {
                        null
                    }
            // No victim left: a replaceable event facing only non-replaceable rows is dropped
            // without an insert. For example, 5000 non-replaceable rows and a new app_session
            // event end here. break covers an empty outbox, where a single event larger than the
            // byte limit is still inserted.
            if (victim == null) {
                if (replaceable && storage.database.queryLong("SELECT COUNT(*) FROM delivery_outbox").toInt() > 0) return
                break
            }
            storage.database.helper.writableDatabase.delete("delivery_outbox", "event_id = ?", arrayOf(victim))
        }

        // insertOrThrow throws SQLException on a failed insert, which upsert and replace wrap
        // through StorageErrors.wrap.
        storage.database.helper.writableDatabase.insertOrThrow(
            "delivery_outbox",
            null,
            ContentValues().apply {
                put("event_id", event.eventId)
                put("owner_id", "installplus")
                put("idempotency_key", event.idempotencyKey)
                put("endpoint", event.endpoint)
                put("installation_id", event.installationId)
                put("event_type", event.type)
                put("occurrence_key", event.occurrenceKey)
                put("payload_json_enc", encryptedPayload)
                put("canonical_payload_enc", encryptedCanonical)
                put("created_at_millis", createdAt)
                put("attempt_count", event.attemptCount)
                put("http_failure_count", event.httpFailureCount)
                put("next_attempt_at_millis", event.nextAttemptAtMillis)
                // Cut to 80 characters, the same cut recordRetry applies.
                put("last_failure", event.lastFailure.take(80))
            },
        )
    }

    companion object {
        /**
         * Passed to retryOrDrop as its warning sink, under one fixed log tag.
         */
        private fun logWarning(message: String) {
            Log.w("InstallPlusSdk", message)
        }
    }
}

/**
 * Records one failed delivery attempt. If the row is missing, it returns silently, so a retry for
 * an id that was completed or removed changes nothing.
 */
private fun SdkIdentityStore.recordRetry(
    eventId: String,
    nextAttemptAtOverride: Long?,
    countFailure: Boolean,
    now: Long,
    failure: String,
) {
    val current =
        database.helper.writableDatabase.query(
            "delivery_outbox",
            SdkDatabaseDao.OUTBOX_COLUMNS,
            "event_id = ?",
            arrayOf(eventId),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                ClickRecord(
                    eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id")),
                    attempts = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                    httpFailures = cursor.getInt(cursor.getColumnIndexOrThrow("http_failure_count")),
                    nextAttemptAtMillis = cursor.getLong(cursor.getColumnIndexOrThrow("next_attempt_at_millis")),
                    lastFailure = cursor.getString(cursor.getColumnIndexOrThrow("last_failure")),
                )
            } else {
                null
            }
        } ?: return
    // Example: a row with attempt_count 2 is stored with 3, and 3 is the attempt number passed to
    // computeBackoffMillis.
    val attemptNumber = current.attempts + 1
    val computedNextAttempt = computeBackoffMillis(eventId, attemptNumber, nextAttemptAtOverride, false)
    val values = ContentValues()
    values.put("attempt_count", attemptNumber)
    // Only attempts flagged by countFailure raise http_failure_count; every attempt raises
    // attempt_count.
    values.put("http_failure_count", current.httpFailures + if (countFailure) 1 else 0)
    // The backoff result is used as an offset from now, and the two are added with saturatingAdd.
    values.put("next_attempt_at_millis", HttpSupport.saturatingAdd(now, computedNextAttempt))
    values.put("last_failure", failure.take(80))
    database.helper.writableDatabase.update("delivery_outbox", values, "event_id = ?", arrayOf(eventId))
}

/**
 * Deletes the outbox row first, then stores the encrypted payload; update runs the whole method
 * inside one transaction.
 */
private fun SdkIdentityStore.markEventComplete(eventId: String, canonicalPayload: String) {
    database.helper.writableDatabase.delete("delivery_outbox", "event_id = ?", arrayOf(eventId))
    val aad = PayloadKeys.completedEventsPayloadKey(eventId)
    val encrypted =
        keystore.encrypt(
            readKeyAlias(),
            SdkIdentityStore.domainSeparatedBytes(aad),
            canonicalPayload,
        )
    val existing =
        SdkDatabaseDao.readFirstString(
            database.helper.writableDatabase.query(
                "completed_events",
                arrayOf("canonical_payload_enc"),
                "event_id = ?",
                arrayOf(eventId),
                null,
                null,
                null,
            ),
        )
    // Eviction runs only for an id not yet in completed_events; an id already present skips it.
    if (existing == null) {
        val reserved = encrypted.length.toLong()
        // Drop the oldest completed events until the new one fits the count and size limits.
        while (
            database.queryLong("SELECT COUNT(*) FROM completed_events").toInt() >= 5000 ||
            database.queryLong("SELECT COALESCE(SUM(LENGTH(canonical_payload_enc)), 0) FROM completed_events") +
            reserved > 16777216L
        ) {
            // Picks the oldest by completed_at_millis, with rowid breaking ties. When no rows
            // remain, the loop stops, so a single payload over 16777216 bytes (16 × 1024 × 1024)
            // is still stored.
            val oldest =
                SdkDatabaseDao.readFirstString(
                    database.helper.writableDatabase.rawQuery(
                        "SELECT event_id FROM completed_events ORDER BY completed_at_millis ASC, rowid ASC LIMIT 1",
                        null,
                    ),
                ) ?: break
            database.helper.writableDatabase.delete("completed_events", "event_id = ?", arrayOf(oldest))
        }
    }
    // Writes the completed row with the wall-clock time whether or not eviction ran.
    database.markCompleted(eventId, encrypted, System.currentTimeMillis())
}
