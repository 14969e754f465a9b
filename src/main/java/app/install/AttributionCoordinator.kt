package app.install

import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Runs the install attribution flow. A cached /init result is returned as is; otherwise the
// persisted attribution_attempt snapshot is reused or a fresh one is built and persisted,
// /init is called with it and the result is cached.
internal class AttributionCoordinator(
    private val attributionApi: AttributionClient,
    private val idStore: FirstValueUpdater,
    private val installFile: ApkPathInfo,
    private val deviceInfo: Transport,
    private val installIdStore: SecondValueUpdater,
    private val snapshotStore: AttributionAttemptStore,
    private val cache: MetadataStore,
    private val referrerConsumer: () -> String?,
    private val eventReporter: (String, String, String) -> Unit,
) {
    /** The lane that runs [resolve] for the session manager. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactories.namedThreadFactory("installplus-install"))

    /**
     * Concurrent callers run one at a time, so at most one snapshot is built and one /init call is
     * in flight, and a later caller reaches cache.read() only after an earlier one has finished.
     */
    @Synchronized
    fun resolve(bundleId: String, referrerProvider: (() -> AttributionInfo?)?): FetchOptions {
        cache.read()?.let { return it }
        val (installId, deviceId) = ensureIds()

        // Load the persisted attribution_attempt snapshot, if one can be decrypted.
        val preparedAttribution = snapshotStore.store.readAttribution()
        // The value held in snapshotJson is what gets decrypted, under the stored key alias and a
        // domain-separated label; when it is absent, no snapshot is recovered.
        val snapshotJson: String? = preparedAttribution?.snapshotJson?.let { key ->
            snapshotStore.store.keystore.decrypt(snapshotStore.store.readKeyAlias(), SdkIdentityStore.domainSeparatedBytes("attribution_attempt.snapshot_json"), key)
        }
        val parsedForRecovery = snapshotJson?.let {
            val snapshotJson = JsonCodec.parse(it)
            val snapshotObj = SdkIdentityStore.requireJsonObject(snapshotJson, "snapshot")
            SnapshotParser.parseSnapshot(snapshotObj)
        }
        // A fresh record is persisted before /init is called, so an /init that throws leaves the
        // snapshot behind, and the next call resends the same ids and referrer.
        val record = parsedForRecovery ?: run {
            // Build a fresh snapshot. The APK signing block may carry an `ipl.`-prefixed
            // channel token; the APK file is closed after the read, and an APK that cannot
            // be opened yields no token.
            val signingBlockReader: (() -> ByteArray?) = {
                val apkFile = try { installFile.sourceDir?.let { RandomAccessReader(RandomAccessFile(it, "r")) } } catch (_: Exception) { null }
                try { apkFile?.let { SigningBlockReader.findSigningBlock(it) } } finally { apkFile?.close() }
            }
            // Surrounding whitespace is trimmed before the `ipl.` prefix check.
            val signingBlockBytes = signingBlockReader()?.let {
                String(it, Charsets.UTF_8).trim()
            }
            val channelEvidence = signingBlockBytes?.let {
                if (it.startsWith("ipl.")) {
                    // The token's first segment is a header whose "typ" names the channel kind.
                    val header = PayloadDecoder.decodeMap(it.removePrefix("ipl.").substringBefore('.'))
                    // An undecodable header or any other "typ" yields UNKNOWN, and that token is
                    // then never sent.
                    val kind = if (header?.get("typ") as? String == "installplus+static-channel") {
                        ChannelType.STATIC_CHANNEL
                    } else {
                        ChannelType.UNKNOWN
                    }
                    TypedKey(kind, it)
                } else {
                    null
                }
            }
            val referrer = deviceInfo.getLabel()
            val oaid = deviceInfo.getSession()
            val sdkVersion = referrerConsumer()
            // Only a static-channel token is sent.
            val staticChannel = channelEvidence?.takeIf { it.kind == ChannelType.STATIC_CHANNEL }?.name
            AttributionRecord(
                schemaVersion = 1, installId = installId, deviceId = deviceId, appKey = bundleId,
                referrer = referrer, staticChannelDisclosureToken = staticChannel,
                installReferrer = referrerProvider?.invoke(),
                sdkVersion = sdkVersion,
                oaid = oaid,
            ).also { snapshotStore.persist(it) }
        }

        val initResponse = attributionApi.initialize(
            installId = record.installId,
            appKey = record.appKey,
            deviceId = record.deviceId,
            referrer = record.referrer,
            staticChannelDisclosureToken = record.staticChannelDisclosureToken,
            installReferrer = record.installReferrer,
            sdkVersion = record.sdkVersion,
            oaid = record.oaid,
        )
        initResponse.registerAttempt?.let { registration ->
            try {
                // This reports with the currently stored device id, not the deviceId carried in a
                // recovered snapshot.
                eventReporter(ensureIds().second, registration.envelope, registration.registrationToken)
            } catch (_: Exception) {
                // A failed event registration does not fail attribution.
            }
        }

        // The cache is written only after /init returns, so an /init failure leaves no cached
        // result and the next call retries.
        cache.write(initResponse)

        // The referrer is forwarded only when the record has one, together with the response's
        // retryable flag.
        record.referrer?.let {
            deviceInfo.send(it, initResponse.retryable)
        }
        return initResponse
    }

    // Returns the install id and device id, generating and storing each one that is missing.
    fun ensureIds(): Pair<String, String> {
        // Each id is generated only when the store returns null, so existing ids are kept across
        // calls.
        var i = idStore.store.readIdentity().deviceId
        if (i == null) {
            i = UUID.randomUUID().toString(); idStore.submitValue(i)
        }
        var d = installIdStore.store.readIdentity().installationId
        if (d == null) {
            d = UUID.randomUUID().toString(); installIdStore.submitSecondValue(d)
        }
        return Pair(i, d)
    }

}
