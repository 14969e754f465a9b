/*
 * Turns an AttributionRecord into an insertion-ordered map, serializes it to JSON, encrypts it and
 * hands it to SdkIdentityStore as the snapshot column of the attempt record. snapshotMap nests the
 * install-referrer info under "fingerprint" and the diag object under "clipboardDiag", each with a
 * null value when absent. persist builds the JSON first and passes it to writeAttempt, whose
 * callback builds the replacement record through snapshot. reset goes through updateAttemptRecord
 * and cleared instead, dropping only the snapshot.
 */
package app.install;

import java.util.LinkedHashMap;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class AttributionAttemptStore {
	public final SdkIdentityStore store;

	public AttributionAttemptStore(SdkIdentityStore store) {
		this.store = store;
	}

	// the snapshot as stored, and as /init sends it
	public static LinkedHashMap snapshotMap(AttributionRecord attribution) {

		// Stays null when the record has no install referrer, so the "fingerprint" key is still
		// put, with a null value, rather than left out.
		LinkedHashMap clickMetaJson = null;

		AttributionInfo clickMeta = attribution.getInstallReferrer();
		if (clickMeta != null) {
			var platformEntry = TuplesKt.to("platform", clickMeta.getInstallId());
			var statusEntry = TuplesKt.to("", clickMeta.getStatus());
			var attemptsEntry = TuplesKt.to("", clickMeta.getAttempts());
			var confidenceEntry = TuplesKt.to("", clickMeta.getConfidence());
			var sourceEntry = TuplesKt.to("", clickMeta.getSource());
			var langEntry = TuplesKt.to("lang", clickMeta.getCampaign());
			var modelEntry = TuplesKt.to("model", clickMeta.getMedium());
			var brandEntry = TuplesKt.to("brand", clickMeta.getTerm());
			var contentEntry = TuplesKt.to("", clickMeta.getContent());
			var localIpEntry = TuplesKt.to("localIp", clickMeta.getAppKey());
			var appVersionEntry = TuplesKt.to("appVersion", clickMeta.getReferrer());
			var installedAtEntry = TuplesKt.to("installedAtMs", clickMeta.getTimestamp());
			var simulatorEntry = TuplesKt.to("isSimulator", clickMeta.isOrganic());
			var deviceUidStatusEntry = TuplesKt.to("deviceUidStatus", clickMeta.getUserAgent());
			var netTypeEntry = TuplesKt.to("netType", clickMeta.getIp());
			var installerEntry = TuplesKt.to("installer", clickMeta.getPubId());
			var initiatorEntry = TuplesKt.to("initiator", clickMeta.getModel());
			var localIpsEntry = TuplesKt.to("localIps", clickMeta.getSignals());
			// linkedMapOf keeps insertion order, so the key order of the nested map follows the
			// order of the pairs built above.
			clickMetaJson = MapsKt.linkedMapOf(platformEntry, statusEntry, attemptsEntry, confidenceEntry, sourceEntry, langEntry, modelEntry, brandEntry, contentEntry, localIpEntry, appVersionEntry, installedAtEntry, simulatorEntry, deviceUidStatusEntry, netTypeEntry, installerEntry, initiatorEntry,localIpsEntry);
		}

		var schemaVersionPair = TuplesKt.to("schemaVersion", attribution.getSchemaVersion());
		var installationIdPair = TuplesKt.to("installationId", attribution.getInstallId());
		var attemptIdPair = TuplesKt.to("attributionAttemptId",  attribution.getDeviceId());
		var deviceUidPair = TuplesKt.to("deviceUid", attribution.getAppKey());
		var clipboardTokenPair = TuplesKt.to("clipboardToken", attribution.getReferrer());
		var staticChannelTokenPair = TuplesKt.to("staticChannelToken", attribution.getStaticChannelDisclosureToken());
		var fingerprintPair = TuplesKt.to("fingerprint", clickMetaJson);
		var launchOpenTokenPair = TuplesKt.to("launchOpenToken", attribution.getSdkVersion());

		Object obj;
		// The diag object is turned into a plain map with its own toMap so it nests like the other
		// values; with no diag the "clipboardDiag" key is still present with a null value.
		var diagMap = attribution.getOaid();
		if (diagMap != null) {
			obj = diagMap.toMap();
		} else {
			obj = null;
		}

		var clipboardDiagPair = TuplesKt.to("clipboardDiag", obj);

		// The order of these pairs is the key order of the returned map.
		var snapshotMap = MapsKt.linkedMapOf(schemaVersionPair, installationIdPair, attemptIdPair, deviceUidPair, clipboardTokenPair, staticChannelTokenPair, fingerprintPair, launchOpenTokenPair, clipboardDiagPair);
		return snapshotMap;
	}

	// persist
	public final void persist(AttributionRecord attribution) {
		// Serialization runs once, outside the store callback, and the finished string is captured
		// by the lambda.
		StringBuilder builder = new StringBuilder();
		JsonCodec.writeValue(snapshotMap(attribution), builder);
		String snapshot = builder.toString();

		// The callback gets the existing record and returns its replacement; snapshot also copes
		// with a null existing record.
		this.store.writeAttempt(existing -> snapshot(store, snapshot, (ServerConfig) existing));
	}

	// reset
	public final void reset() {
		// Only the snapshot slot is cleared; id, schema version, terminal JSON and both timestamps
		// are carried over, so updatedAtMs is not advanced.
		this.store.updateAttemptRecord((existing) -> cleared((ServerConfig) existing));
	}

	public static final ServerConfig cleared(ServerConfig existing) {
		// Requires a non-null existing record, since its getters are called directly; the null
		// third argument is the slot that snapshot fills with the encrypted payload.
		return existing.copy(existing.getId(), existing.getSchemaVersion(), null, existing.getTerminalJson(), existing.getCreatedAtMs(), existing.getUpdatedAtMs());
	}

	public static final ServerConfig snapshot(SdkIdentityStore store, String snapshot, ServerConfig existing) {
		// One clock read serves as updatedAtMs and, for a new record, as createdAtMs too, so both
		// are equal on first write.
		long startedAt = System.currentTimeMillis();
		String payload = null;
		if (snapshot != null) {
			// Encryption uses the key alias currently read from the store and a label tied to this
			// column; a null snapshot skips encryption and leaves the payload null.
			var keyAlias = store.readKeyAlias();
			var aad = SdkIdentityStore.domainSeparatedBytes("attribution_attempt.snapshot_json");
			payload = store.keystore.encrypt(keyAlias, aad, snapshot);
		}

		long serverTime;
		String errorMessage;
		// An existing record keeps its terminal JSON and creation time; for example, created at
		// 1000 and rewritten at 5000 gives createdAtMs 1000 and updatedAtMs 5000.
		if (existing != null) {
			errorMessage = existing.getTerminalJson();
			serverTime = existing.getCreatedAtMs();
		} else {
			errorMessage = null;
			serverTime = startedAt;
		}

		// Id and schema version are fixed literals, so every record written here gets them
		// whatever the existing record held.
		return new ServerConfig("installplus", 4, payload, errorMessage, serverTime, startedAt);
	}
}
