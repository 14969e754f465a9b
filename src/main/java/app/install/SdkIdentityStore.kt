/*
 * Keeps the SDK's identity row, attribution attempt and pending session in a local database, with
 * sensitive fields encrypted under an Android Keystore key whose alias is stored in the identity
 * row. bindConfig does its work in one transaction. It creates or checks the identity, verifies
 * the key against a stored probe, throws away state it can no longer decrypt, and caches the key
 * alias. Later reads and writes run their updates in transactions. They pass the SDK's own
 * exception types through unchanged and wrap any other exception as a storage error. While the
 * shared cacheInvalidated flag is set, readKeyAlias checks the Keystore again, and a missing
 * identity row triggers one rebind with the last bound configuration.
 */
package app.install

import android.util.Log
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

internal class SdkIdentityStore(
    @JvmField internal val database: SdkDatabaseDao,
    @JvmField internal val keystore: KeystoreVault,
    private val cacheInvalidated: AtomicBoolean,
    private val keepIdentityAllowed: () -> Boolean,
) {
    /**
     * Alias cached by bindConfig and readKeyAlias; it is used directly only while cacheInvalidated
     * is false.
     */
    @Volatile
    private var keyAlias: String? = null

    @JvmField val sdkIdentityTable = FirstValueUpdater(this)

    @JvmField val attributionAttemptTable = SecondValueUpdater(this)

    @JvmField val deliveryOutboxTable = AttributionAttemptStore(this)

    @JvmField val completedEventsTable = MetadataStore(this)

    val pendingSessionTable = EventOutbox(this)

    /**
     * While its flag is set, initialize and savePendingSession do nothing.
     */
    val initGuard = FlagHolder()

    /**
     * Clears any stored pending session. Because it goes through writeIdentity, it also refreshes
     * lastActiveMs.
     */
    fun initialize() {
        if (initGuard.flag) {
            return
        }
        writeIdentity { it.copy(pendingSession = null) }
    }

    fun bindConfig(appKey: String, serverUrl: String) {
        // Blank arguments are rejected before any storage is touched.
        if (appKey.isBlank()) {
            throw IllegalArgumentException("appKey required")
        }
        if (serverUrl.isBlank()) {
            throw IllegalArgumentException("serverUrl required")
        }
        // Clearing first means a failed bind leaves no alias cached from an earlier bind.
        keyAlias = null
        keyAlias = try {
            database.runInTransaction { ensureIdentity(appKey, serverUrl) } as String
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while binding configuration", error)
        }
        // Set only after a successful bind; restoreIdentity replays this pair.
        boundConfig = appKey to serverUrl
    }

    @Volatile
    private var boundConfig: Pair<String, String>? = null

    @OptIn(ExperimentalEncodingApi::class)
    private fun ensureIdentity(appKey: String, serverUrl: String): String {
        val storedIdentity = database.loadIdentity()
        var discardedAttempt: ServerConfig? = null
        val identity = if (storedIdentity == null) {
            // Child rows without an identity row are treated as inconsistent. The method throws
            // instead of creating a new identity with a new key.
            if (database.queryLong("SELECT COUNT(*) FROM attribution_attempt").toInt() != 0 ||
                database.queryLong("SELECT COUNT(*) FROM delivery_outbox").toInt() != 0 ||
                database.queryLong("SELECT COUNT(*) FROM completed_events").toInt() != 0
            ) {
                throw StorageException("android Install+ database has durable child state without sdk_identity row")
            }
            val now = System.currentTimeMillis()
            // The new identity gets a fresh Keystore key and both timestamps set to now. The final
            // save below fills in the device id, installation id, app key, server URL and key
            // probe.
            val created = SessionConfig(
                "installplus",
                4,
                null,
                null,
                keystore.createKey(),
                null,
                null,
                now,
                now,
                null,
                null,
            )
            try {
                // Saved at once so the identity row exists before the rest of this transaction
                // runs.
                database.saveIdentity(created)
            } catch (error: StorageException) {
                throw error
            } catch (error: ConcurrentStartException) {
                throw error
            } catch (error: IdempotencyConflict) {
                throw error
            } catch (error: Exception) {
                throw StorageErrors.wrap("android storage unavailable while creating sdk_identity", error)
            }
            created
        } else if (!KeystoreVault.isSupportedFormat(storedIdentity.pendingSession) ||
            !KeystoreVault.isSupportedFormat(storedIdentity.keyProbe)
        ) {
            resetAfterCorruption(
                "Install+ local encrypted state was written by a newer SDK; it is discarded and rebuilt (the host downgraded the SDK)",
                storedIdentity,
            )
        } else {
            val alias = storedIdentity.keyAlias
            val containsAlias = try {
                keystore.keyStore.containsAlias(alias)
            } catch (error: Exception) {
                // A Keystore failure becomes a crypto error rather than being read as a missing
                // key.
                throw CryptoErrors.newCryptoError("android keystore unavailable", error)
            }
            // A missing alias or a null probe also leaves this false, which leads to
            // resetAfterCorruption.
            var validKey = false
            val keyProbe = storedIdentity.keyProbe
            if (containsAlias && keyProbe != null) {
                // An undecodable probe counts as a mismatch; only a version-1 probe of sufficient size is verified.
                val probeBytes = try {
                    Base64.decode(keyProbe)
                } catch (error: Exception) {
                    null
                }
                if (probeBytes != null && probeBytes.size >= 29 && probeBytes.getOrNull(0) == 1.toByte()) {
                    validKey = keystore.verifyKeyProbe(alias, domainSeparatedBytes("sdk_identity.key_probe"), keyProbe)
                }
            }
            if (validKey) {
                storedIdentity
            } else {
                resetAfterCorruption(
                    "Install+ Keystore key is missing or no longer matches; local encrypted state is discarded and a new key is created",
                    storedIdentity,
                )
            }
        }
        // Only an identity that was kept as stored can still have an attempt encrypted with its key.
        if (identity === storedIdentity) {
            val alias = identity.keyAlias
            val cachedAttempt = database.loadAttribution()
            if (cachedAttempt != null) {
                // The decrypted values are thrown away; this only checks that both fields can
                // still be read. Only StorageException is caught here, so other exceptions leave
                // the method.
                val failure = try {
                    cachedAttempt.snapshotJson?.let {
                        keystore.decrypt(alias, domainSeparatedBytes("attribution_attempt.snapshot_json"), it)
                    }
                    cachedAttempt.terminalJson?.let {
                        keystore.decrypt(alias, domainSeparatedBytes("attribution_attempt.terminal_json"), it)
                    }
                    null
                } catch (error: StorageException) {
                    error
                }
                if (failure != null) {
                    // Transient failures propagate; anything else discards the unreadable attempt.
                    if (failure.retryable) {
                        throw failure
                    }
                    Log.e(
                        "InstallPlusSdk",
                        "Install+ discarded an unreadable attribution attempt row and will attribute again",
                    )
                    // The row is kept but its encrypted fields and start time are cleared, so
                    // attribution starts again from scratch.
                    database.saveAttribution(
                        cachedAttempt.copy(
                            snapshotJson = null,
                            terminalJson = null,
                            createdAtMs = 0,
                        ),
                    )
                    // A discarded attempt makes the code below issue a new installation id, and
                    // also a new device id unless keepIdentityAllowed returns true.
                    discardedAttempt = cachedAttempt
                }
            }
        }
        val storedAppKey = identity.appKey
        // A stored app key that differs blocks the bind. A null one, as on a fresh identity,
        // accepts the given key.
        if (storedAppKey != null && storedAppKey != appKey) {
            throw ConcurrentStartException("InstallPlusSdk appKey conflicts with persisted state")
        }
        // With a discarded attempt and keepIdentityAllowed false, a new UUID is used. Otherwise
        // the stored device id is kept, or a UUID is created if none is stored.
        val serverDeviceId = if (discardedAttempt != null && !keepIdentityAllowed()) {
            UUID.randomUUID().toString()
        } else {
            identity.deviceId ?: UUID.randomUUID().toString()
        }
        database.saveIdentity(
            identity.copy(
                deviceId = serverDeviceId,
                installationId = if (discardedAttempt != null) {
                    UUID.randomUUID().toString()
                } else {
                    identity.installationId ?: UUID.randomUUID().toString()
                },
                appKey = appKey,
                serverUrl = serverUrl,
                lastActiveMs = System.currentTimeMillis(),
                keyProbe = if (identity.keyProbe == null) {
                    keystore.createKeyProbe(identity.keyAlias, domainSeparatedBytes("sdk_identity.key_probe"))
                } else {
                    identity.keyProbe
                },
            ),
        )
        // After a reset this is the new alias, which bindConfig then caches.
        return identity.keyAlias
    }

    /**
     * Deletes every row of the three child tables and creates a new Keystore key, returning an
     * identity with a new installation id, no probe and no pending session. The device id is kept
     * only if keepIdentityAllowed returns true. Nothing is saved here; ensureIdentity saves the
     * result within the bindConfig transaction.
     */
    fun resetAfterCorruption(message: String, identity: SessionConfig): SessionConfig {
        Log.e("InstallPlusSdk", message)
        database.helper.writableDatabase.delete("attribution_attempt", null, null)
        database.helper.writableDatabase.delete("delivery_outbox", null, null)
        database.helper.writableDatabase.delete("completed_events", null, null)
        val deviceId = if (keepIdentityAllowed()) identity.deviceId else UUID.randomUUID().toString()
        val newKeyAlias = keystore.createKey()
        return identity.copy(
            deviceId = deviceId,
            installationId = UUID.randomUUID().toString(),
            keyAlias = newKeyAlias,
            keyProbe = null,
            pendingSession = null,
        )
    }

    /**
     * Skipped while initGuard's flag is set. Otherwise the session is serialized to JSON,
     * encrypted under the current key alias with the pending_session purpose, and stored in the
     * identity row.
     */
    fun savePendingSession(record: EventRecord) {
        if (initGuard.flag) {
            return
        }
        writeIdentity { identity ->
            val json = mutableMapOf<String, Any>(
                "sessionId" to record.sessionId,
                "occurredAt" to record.occurredAt,
                "endedAt" to record.endedAt,
                "durationMillis" to record.durationMillis,
            )
            // A missing clock offset is stored as an explicit "unlearned" marker.
            val occurredOffset = record.occurredClockOffsetMillis
            // For example, a null offset is stored as occurredClockUnlearned=true while an offset
            // of 0 is stored as occurredClockOffsetMillis=0, so readPendingSession can tell the
            // two apart.
            if (occurredOffset == null) {
                json["occurredClockUnlearned"] = true
            } else {
                json["occurredClockOffsetMillis"] = occurredOffset
            }
            val endedOffset = record.endedClockOffsetMillis
            if (endedOffset == null) {
                json["endedClockUnlearned"] = true
            } else {
                json["endedClockOffsetMillis"] = endedOffset
            }
            val builder = StringBuilder()
            JsonCodec.writeValue(json, builder)
            identity.copy(
                pendingSession = keystore.encrypt(
                    readKeyAlias(),
                    domainSeparatedBytes("sdk_identity.pending_session"),
                    builder.toString(),
                ),
            )
        }
    }

    /**
     * Returns null when no session is stored or decryption yields null. Missing string fields or a
     * non-Long durationMillis throw. An offset flagged as unlearned reads back as null, and an
     * absent offset without the flag reads back as 0.
     */
    fun readPendingSession(): EventRecord? {
        val pendingSessionJson = readIdentity().pendingSession ?: return null
        val json = requireJsonObject(
            JsonCodec.parse(
                keystore.decrypt(
                    readKeyAlias(),
                    domainSeparatedBytes("sdk_identity.pending_session"),
                    pendingSessionJson,
                ) ?: return null,
            ),
            "pending session",
        )
        return EventRecord(
            sessionId = SnapshotParser.requireString(json, "sessionId", false),
            occurredAt = SnapshotParser.requireString(json, "occurredAt", false),
            endedAt = SnapshotParser.requireString(json, "endedAt", false),
            durationMillis = json["durationMillis"] as? Long
                ?: throw StorageException("stored JSON missing required number field: durationMillis"),
            occurredClockOffsetMillis =
                if (json["occurredClockUnlearned"] == true) null else json["occurredClockOffsetMillis"] as? Long ?: 0L,
            endedClockOffsetMillis =
                if (json["endedClockUnlearned"] == true) null else json["endedClockOffsetMillis"] as? Long ?: 0L,
        )
    }

    /**
     * A missing row is created with both timestamps set to now. Every write refreshes updatedAtMs.
     */
    fun updateAttemptRecord(update: (ServerConfig) -> ServerConfig) {
        // The load, update and save all happen in writeAttempt's single transaction.
        writeAttempt { attempt ->
            val now = System.currentTimeMillis()
            update(attempt ?: ServerConfig(createdAtMs = now, updatedAtMs = now))
                .copy(updatedAtMs = now)
        }
    }

    /**
     * Reads without a transaction and applies the same exception passing and wrapping as the
     * writes.
     */
    fun readAttribution(): ServerConfig? = try {
        database.loadAttribution()
    } catch (error: StorageException) {
        throw error
    } catch (error: ConcurrentStartException) {
        throw error
    } catch (error: IdempotencyConflict) {
        throw error
    } catch (error: Exception) {
        throw StorageErrors.wrap("android storage unavailable while reading attribution_attempt", error)
    }

    /**
     * The update receives null when no attempt row exists. Its result is passed to saveAttribution
     * within the same transaction.
     */
    fun writeAttempt(update: (ServerConfig?) -> ServerConfig?) {
        try {
            database.runInTransaction { database.saveAttribution(update(database.loadAttribution())) }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while updating attribution_attempt", error)
        }
    }

    fun readIdentity(): SessionConfig = try {
        // A missing row first tries restoreIdentity; if that returns null, a StorageException is
        // thrown.
        database.loadIdentity() ?: restoreIdentity()
            ?: throw StorageException("android Install+ database exists without sdk_identity row")
    } catch (error: StorageException) {
        throw error
    } catch (error: ConcurrentStartException) {
        throw error
    } catch (error: IdempotencyConflict) {
        throw error
    } catch (error: Exception) {
        throw StorageErrors.wrap("android storage unavailable while reading sdk_identity", error)
    }

    fun writeIdentity(update: (SessionConfig) -> SessionConfig) {
        try {
            database.runInTransaction {
                val identity = readIdentity()
                // lastActiveMs is overwritten after the update runs, so any value the update sets
                // for it is replaced.
                database.saveIdentity(update(identity).copy(lastActiveMs = System.currentTimeMillis()))
            }
        } catch (error: StorageException) {
            throw error
        } catch (error: ConcurrentStartException) {
            throw error
        } catch (error: IdempotencyConflict) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrap("android storage unavailable while updating sdk_identity", error)
        }
    }

    fun readKeyAlias(): String {
        // The cached alias is only trusted until the cache is invalidated; otherwise the Keystore is checked again.
        if (!cacheInvalidated.get()) {
            keyAlias?.let { return it }
        }
        // If the Keystore no longer holds the stored alias, takeIf yields null and a
        // StorageException is thrown. This method never clears cacheInvalidated; only
        // restoreIdentity does.
        val alias = readIdentity().keyAlias.takeIf {
            try {
                keystore.keyStore.containsAlias(it)
            } catch (error: Exception) {
                throw CryptoErrors.newCryptoError("android keystore unavailable", error)
            }
        } ?:
            throw StorageException("android keystore key missing for existing Install+ database")
        // The cache is refreshed even while the flag stays set, but it is only used again once the
        // flag is cleared.
        keyAlias = alias
        return alias
    }

    /**
     * Returns null unless a configuration was bound and the flag was set. compareAndSet clears the
     * flag, so a second call without a new invalidation returns null. bindConfig reads the row
     * through database.loadIdentity, not readIdentity, so this cannot recurse.
     */
    fun restoreIdentity(): SessionConfig? {
        val config = boundConfig
        if (config != null) {
            val (appKey, serverUrl) = config
            // Rebinds once after the cache was invalidated, using the last bound configuration.
            if (cacheInvalidated.compareAndSet(true, false)) {
                bindConfig(appKey, serverUrl)
                return database.loadIdentity()
            }
        }
        return null
    }

    companion object {
        @JvmStatic
        fun requireJsonObject(value: Serializable?, label: String): Map<*, *> =
            value as? Map<*, *> ?: throw StorageException("$label JSON must be an object")

        @JvmStatic
        fun requireBoolean(json: Map<*, *>, key: String): Boolean {
            (json[key] as? Boolean)?.let { return it }
            ThrowHelper.fail("stored JSON missing required boolean field: ", key)
            return false
        }

        @JvmStatic
        fun domainSeparatedBytes(purpose: String): ByteArray =
            "installplus:v1:$purpose".toByteArray(Charsets.UTF_8)
    }
}
