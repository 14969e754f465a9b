/*
 * Supplies an install ID cached in a companion field shared by all instances under one lock. The
 * ID is read from the store, or generated and saved asynchronously; setInstallId replaces it with
 * a synchronous commit.
 */
package app.qoe

import app.stream.Logger
import java.util.UUID

internal class InstallIdProvider(
    private val store: KeyValueStore,
    private val generator: () -> String = { UUID.randomUUID().toString() },
) {
    fun getInstallId(): String = synchronized(LOCK) {
        cachedInstallId?.let { return it }
        val persisted = runCatching { store.get() }
            .onFailure { Logger.warn("QoeInstallId", "read installId failed: ${it.message}") }
            .getOrNull()
        // A blank value or a failed read produces a new ID. It is cached even if the async save
        // throws, so it stays stable for the rest of the process.
        if (persisted.isNullOrBlank()) {
            val created = generator()
            runCatching { store.saveInstallIdAsync(created) }
                .onFailure { Logger.warn("QoeInstallId", "persist installId failed: ${it.message}") }
            cachedInstallId = created
            return created
        }
        cachedInstallId = persisted
        return persisted
    }

    fun setInstallId(installId: String): IdUpdateResult = synchronized(LOCK) {
        // Calling getInstallId while holding LOCK is fine because synchronized monitors are
        // reentrant.
        if (getInstallId() == installId) return IdUpdateResult.UNCHANGED
        return runCatching {
            val committed = store.saveInstallIdSync(installId)
            if (!committed) {
                Logger.warn("QoeInstallId", "persist custom installId failed: commit returned false")
                // This return exits setInstallId itself, because runCatching is inline, so the
                // cache is left unchanged.
                return IdUpdateResult.STORAGE_ERROR
            }
            cachedInstallId = installId
            IdUpdateResult.UPDATED
        }.getOrElse {
            Logger.warn("QoeInstallId", "persist custom installId failed: ${it.message}")
            IdUpdateResult.STORAGE_ERROR
        }
    }

    private companion object {
        val LOCK = Any()
        var cachedInstallId: String? = null
    }
}
