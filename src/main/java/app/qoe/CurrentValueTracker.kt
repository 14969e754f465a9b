/*
 * Remembers the last non-null endpoint and returns a value only when it differs by equality. A
 * null input never resets it; only clear() does.
 */
package app.qoe

internal class CurrentValueTracker : kotlin.Any()
{
    var current: QoeMediaEndpoint? = null

    fun updateIfChanged(value: QoeMediaEndpoint?): QoeMediaEndpoint?
    {
        if (value == null || value == current)
        {
            return null
        }
        current = value
        return value
    }

    fun clear()
    {
        current = null
    }
}
