/*
 * Works out whether a log switch should count as on by combining a durable state with records that
 * other stores left in a shared directory, and writes this store's own record there. writeState
 * saves a JSON record to this store's own file, tagged with install id, control plane, boot count
 * and elapsed time. resolvePriorState skips that file and keeps only records from other files that
 * match the install, the control plane and the current boot, and that are at most STATE_FRESH_MS
 * old.
 */
package app.stream

import app.stream.AtomicFileWriter.writeFileAtomically
import java.io.File

import org.json.JSONObject

internal class BootStateStore(
    private val stateDir: File,
    private val fileBaseName: String,
    private val bootCountProvider: () -> Int?,
    private val elapsedProvider: () -> Long,
    private val utcClock: () -> Long = System::currentTimeMillis,
) {
    @Suppress("ReturnCount")
    fun resolvePriorState(
        durableState: LogSwitch,
        installId: String,
        controlPlane: String,
    ): LogSwitch {
        // With no boot count, records cannot be matched to this boot, so the durable state is
        // returned unchanged.
        val currentBootCount = bootCountProvider() ?: return durableState
        val currentElapsed = elapsedProvider()
        // Collects states written by other stores during the same boot and within the freshness window.
        val explicitStates =
            mutableListOf(durableState).apply {
                stateDir.listFiles { file ->
                    file.isFile &&
                        file.name.endsWith(".json") &&
                        file.name != "$fileBaseName.json"
                }?.forEach { file ->
                    val record = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@forEach
                    if (
                        record.optString("installId") != installId ||
                        record.optString("controlPlane") != controlPlane ||
                        record.optInt("bootCount", -1) != currentBootCount
                    ) {
                        return@forEach
                    }
                    // A missing elapsedMs makes this subtraction wrap to a negative age for any
                    // non-negative current value, so the check below drops that record.
                    val age = currentElapsed - record.optLong("elapsedMs", Long.MIN_VALUE)
                    // With STATE_FRESH_MS at 1,800,000, a record written at 1,000,000 and read at
                    // 2,500,000 has an age of 1,500,000 and is kept; a record written after the
                    // current reading has a negative age and is dropped.
                    if (age !in 0L..STATE_FRESH_MS) return@forEach
                    LogSwitch.values().firstOrNull {
                        it.wireName == record.optString("state")
                    }?.let(::add)
                }
            }
        // Any ON wins, so one fresh matching record turns the switch on; every other mix gives
        // OFF.
        return if (explicitStates.contains(LogSwitch.ON)) LogSwitch.ON else LogSwitch.OFF
    }

    @Suppress("TooGenericExceptionCaught")
    fun writeState(
        state: LogSwitch,
        installId: String,
        controlPlane: String,
    ) {
        val record =
            JSONObject()
                .put("state", state.wireName)
                .put("installId", installId)
                .put("controlPlane", controlPlane)
                .put("bootCount", bootCountProvider() ?: -1)
                .put("elapsedMs", elapsedProvider())
                .put("updatedAtUtc", utcClock())
        runCatching {
            writeFileAtomically(File(stateDir, "$fileBaseName.json"), record.toString())
        }
    }

    private companion object {
        const val STATE_FRESH_MS = 30 * 60 * 1000L
    }
}
