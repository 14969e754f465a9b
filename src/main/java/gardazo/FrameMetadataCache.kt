/*
 * A synchronized map from microsecond timestamps to frame metadata, capped at maxSize entries.
 */
package gardazo

class FrameMetadataCache(private val maxSize: Int = 64) {
  private val entries = LinkedHashMap<Long, FrameMetadata>()

  @Synchronized
  fun put(timestampUs: Long, metadata: FrameMetadata) {
    entries[timestampUs] = metadata
    val iterator = entries.iterator()
    // Iteration follows insertion order, so the oldest entries are evicted first, and re-putting a
    // key keeps its old position.
    while (entries.size > maxSize && iterator.hasNext()) {
      iterator.next()
      iterator.remove()
    }
  }

  @Synchronized
  fun remove(timestampUs: Long): FrameMetadata? = entries.remove(timestampUs)

  @Synchronized
  fun clear() {
    entries.clear()
  }
}
