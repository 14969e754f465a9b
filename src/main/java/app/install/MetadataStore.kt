/*
 * Persists the /init result as JSON encrypted under the store's key alias with a fixed domain
 * label, and reads it back with the same alias and label.
 */
package app.install

/** The /init result, kept encrypted in attribution_attempt.terminal_json_enc once /init has answered. */
internal class MetadataStore(private val store: SdkIdentityStore) {
    fun read(): FetchOptions? {
        // No stored attempt, or no terminal JSON yet, returns null.
        val encrypted = store.readAttribution()?.terminalJson ?: return null
        val json = store.keystore.decrypt(store.readKeyAlias(), SdkIdentityStore.domainSeparatedBytes("attribution_attempt.terminal_json"), encrypted)
        return AttributionClient.fromJson(SdkIdentityStore.requireJsonObject(JsonCodec.parse(json), "terminal"))
    }

    fun write(result: FetchOptions) {
        val json = StringBuilder().also { JsonCodec.writeValue(AttributionClient.toJson(result), it) }.toString()
        // Only terminalJson changes; the rest of the attempt record is copied.
        store.updateAttemptRecord { attempt ->
            attempt.copy(
                terminalJson = store.keystore.encrypt(
                    store.readKeyAlias(),
                    SdkIdentityStore.domainSeparatedBytes("attribution_attempt.terminal_json"),
                    json,
                ),
            )
        }
    }
}
