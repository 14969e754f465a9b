/*
 * Calls onChange only when a positive width and height pair differs from the last one recorded.
 * The pair is stored as one packed long that is swapped in without locks, and reset makes the next
 * valid pair fire again.
 */
package app.stream

import java.util.concurrent.atomic.AtomicLong

internal class ValueChangeDeduper(
    private val onChange: (Int, Int) -> Unit,
) {
    /**
     * A positive pair packs to a positive long, so -1 never matches and the first valid dispatch
     * always fires.
     */
    private val lastValue = AtomicLong(-1L)

    // Width in the high 32 bits, height in the low 32 bits.
    private fun pack(width: Int, height: Int): Long =
        (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)

    fun dispatch(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val nextValue = pack(width, height)
        while (true) {
            val previous = lastValue.get()
            if (previous == nextValue) return
            // When another thread swaps in a value first, the loop rereads it, so each change
            // fires once.
            if (lastValue.compareAndSet(previous, nextValue)) {
                onChange(width, height)
                return
            }
        }
    }

    fun reset() {
        lastValue.set(-1L)
    }
}
