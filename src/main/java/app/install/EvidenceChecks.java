/*
 * Answers questions about locally stored attribution evidence: whether a snapshot or a completed
 * event exists, and which installation id the evidence belongs to. Both read through
 * SdkIdentityStore tables, and the snapshot check also uses its keystore.
 */
package app.install;

public abstract class EvidenceChecks {
    public static final boolean hasAttributionSnapshot(SdkIdentityStore store) {
        AttributionRecord parseSnapshot;
        String encryptedSnapshot;
        try {
            SdkIdentityStore attemptStore = store.deliveryOutboxTable.store;
            ServerConfig readAttribution = attemptStore.readAttribution();
            String snapshotJson = null;
            if (readAttribution != null) {
                // The encrypted snapshot is read from the snapshotJson field of this record.
                encryptedSnapshot = readAttribution.getSnapshotJson();
            } else {
                encryptedSnapshot = null;
            }
            // Without a stored snapshot, the decrypt and parse steps are skipped and the answer
            // falls to the completed-events check.
            if (encryptedSnapshot != null) {
                snapshotJson = attemptStore.keystore.decrypt(attemptStore.readKeyAlias(), SdkIdentityStore.domainSeparatedBytes("attribution_attempt.snapshot_json"), encryptedSnapshot);
            }
            if (snapshotJson != null) {
                parseSnapshot = SnapshotParser.parseSnapshot(SdkIdentityStore.requireJsonObject(JsonCodec.parse(snapshotJson), "snapshot"));
            } else {
                parseSnapshot = null;
            }
            // A parsed snapshot is enough; otherwise any completed event row also counts as
            // evidence.
            if (parseSnapshot == null) {
                if (store.completedEventsTable.read() == null) {
                    return false;
                }
                return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final String requireInstallationId(SdkIdentityStore store) {
        String installationId = store.sdkIdentityTable.store.readIdentity().getInstallationId();
        // A missing id is raised as a StorageException rather than returned, so callers always get
        // a non-null value.
        if (installationId == null) {
            throw new StorageException("installation identity is unavailable", null, 6);
        }
        return installationId;
    }
}
