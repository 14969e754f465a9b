package app.install

/** A token found in the APK signing block and the channel kind its header names. */
internal data class SigningBlock(val kind: ChannelType, val token: String) {
    override fun toString(): String = "-"
}
