/*
 * A key made from a channel kind and a name. Equality and the hash use both fields, so it can
 * serve as a hash-map key. toString prints a dash.
 */
package app.install

internal class TypedKey(val kind: ChannelType, val name: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypedKey) return false
        return kind == other.kind && name == other.name
    }

    /**
     * Combines the same two fields as equals, so equal keys always hash alike.
     */
    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String = "-"
}
