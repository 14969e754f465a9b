/*
 * Holds an optional cache folder path and a byte cap that defaults to 200 MiB.
 */
package app.stream

internal data class VodCacheSettings(
    val folderPath: String? = null,
    val maxBytes: Long = 200L * 1024L * 1024L,
)
