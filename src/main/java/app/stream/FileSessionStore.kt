/*
 * Saves a LogPersistRecord as a small JSON file and reads it back; any exception becomes false on
 * write and null on read.
 */
package app.stream

import app.stream.AtomicFileWriter.writeFileAtomically
import java.io.File

import org.json.JSONObject

internal class FileSessionStore(
    private val file: File,
) : DataSource {
    override fun write(state: LogPersistRecord) =
        runCatching {
            val data =
                JSONObject()
                    .put("installId", state.installId)
                    .put("controlPlane", state.controlPlane)
                    .put("state", if (state.state == LogEffective.ON) "on" else "off")
                    .put("level", state.level.wireName)
            writeFileAtomically(file, data.toString())
        }.getOrDefault(false)

    override fun exists(): Boolean = file.isFile

    override fun read(): LogPersistRecord? {
        return runCatching {
            // Returns null if the file is missing, is not valid JSON, or holds a state other than
            // on or off; a level that LogLevel.parse rejects falls back to INFO.
            if (!file.isFile) return null
            val data = JSONObject(file.readText())
            val state =
                when (data.optString("state")) {
                    "on" -> LogEffective.ON
                    "off" -> LogEffective.OFF
                    else -> return null
                }
            LogPersistRecord(
                installId = data.optString("installId")!!,
                controlPlane = data.optString("controlPlane")!!,
                state = state,
                level = LogLevel.parse(data.optString("level")) ?: LogLevel.INFO,
            )
        }.getOrNull()
    }

}
