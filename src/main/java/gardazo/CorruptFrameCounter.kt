/*
 * Counts failures and signals once the count reaches its limit (default 30).
 */
package gardazo

class CorruptFrameCounter(private val limit: Int = 30) {
  private var count = 0

  fun incrementAndCheck(): Boolean {
    count++
    return count >= limit
  }

  fun reset() { count = 0 }
  fun resetCount() { count = 0 }
}
