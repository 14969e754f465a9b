/*
 * Keeps a JSON array of handled ids in "processed.json" inside `dir`, reading and writing it under
 * the `ioRetry` state lock. `markProcessed` moves an id to the end and trims the oldest entries to
 * 100, and the file is replaced through AtomicFileWriter.
 */
package app.diagnostics

import app.stream.AtomicFileWriter
import java.io.File
import org.json.JSONArray

internal class ProcessedIdStore(
    private val dir: File,
    private val ioRetry: ProcessFileLock,
) {
    private val processedFile = File(dir, "processed.json")

    fun isProcessed(id: String): Boolean {
        // An empty id is never reported as processed and is never stored.
        if (id.isEmpty()) return false
        return ioRetry.withStateLock { containsId(this, id) }
    }

    fun markProcessed(id: String) {
        if (id.isEmpty()) return
        // The write result from `addId` is discarded, so a failed write goes unreported here.
        ioRetry.withStateLock { addId(this, id) }
    }

    /**
     * A missing file, a read error or malformed JSON all yield an empty list, and non-string
     * elements are skipped.
     */
    private fun readIds(): MutableList<String> {
        val raw = runCatching {
            if (!processedFile.isFile) return@runCatching null
            processedFile.readText()
        }.getOrNull() ?: return mutableListOf()
        val array = runCatching { org.json.JSONArray(raw) }.getOrNull() ?: return mutableListOf()
        val list = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            val value = array.opt(i) as? String ?: continue
            list += value
        }
        return list
    }

    companion object {
        fun diagDir(filesDir: File): File = File(filesDir, "dc/diag")

        private fun containsId(store: ProcessedIdStore, id: String): Boolean {
            val ids = store.readIds()
            return ids.contains(id)
        }

        // Moves the id to the end and keeps only the most recent entries
        private fun addId(store: ProcessedIdStore, id: String): Boolean {
            val ids = store.readIds()
            ids.remove(id)
            ids.add(id)
            // With 100 stored ids, adding a new one gives 101, so the oldest at index 0 is
            // dropped.
            while (ids.size > MAX_ENTRIES) {
                ids.removeAt(0)
            }
            val array = org.json.JSONArray(ids)
            return AtomicFileWriter.writeFileAtomically(store.processedFile, array.toString())
        }

        private const val MAX_ENTRIES = 100
    }
}
