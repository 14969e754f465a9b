/*
 * Under an ascending sort "sdk_identity" goes last; every other pair compares equal.
 */
package app.install

internal class IdentityFirstComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(if (a == "sdk_identity") 1 else 0, if (b == "sdk_identity") 1 else 0)
}
