package app.install

internal data class NamePair(val key: String?, val value: String?) {
    override fun toString(): String = "-"
}
