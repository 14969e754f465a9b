/*
 * Bundles a named directory, its files and metadata; releaseOnce fires onRelease at most once,
 * even under concurrent calls.
 */
package app.stream

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class CachedAsset(
    val name: String,
    val directory: File,
    val files: List<File>,
    val metadata: Map<String, Any?> = emptyMap(),
    private val onRelease: () -> Unit,
) {
    private val released = AtomicBoolean(false)
    fun releaseOnce() { if (released.compareAndSet(false, true)) onRelease() }
}
