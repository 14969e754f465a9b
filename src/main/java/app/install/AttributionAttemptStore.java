package app.install;

import java.util.LinkedHashMap;

import va.n_2;

import wa.m0;

public final class AttributionAttemptStore {
	public final SdkIdentityStore store;

	public AttributionAttemptStore(SdkIdentityStore store) {
		this.store = store;
	}

	// persist
	public final void persist(AttributionRecord attribution) {

		LinkedHashMap clickMetaJson = null;

		AttributionInfo clickMeta = attribution.clickMeta;
		if (clickMeta != null) {
			var platformEntry = n_2.a("platform", clickMeta.installId);
			var statusEntry = n_2.a("", clickMeta.status);
			var attemptsEntry = n_2.a("", clickMeta.attempts);
			var confidenceEntry = n_2.a("", clickMeta.confidence);
			var sourceEntry = n_2.a("", clickMeta.source);
			var langEntry = n_2.a("lang", clickMeta.campaign);
			var modelEntry = n_2.a("model", clickMeta.medium);
			var brandEntry = n_2.a("brand", clickMeta.term);
			var contentEntry = n_2.a("", clickMeta.content);
			var localIpEntry = n_2.a("localIp", clickMeta.appKey);
			var appVersionEntry = n_2.a("appVersion", clickMeta.referrer);
			var installedAtEntry = n_2.a("installedAtMs", clickMeta.timestamp);
			var simulatorEntry = n_2.a("isSimulator", clickMeta.isOrganic);
			var deviceUidStatusEntry = n_2.a("deviceUidStatus", clickMeta.userAgent);
			var netTypeEntry = n_2.a("netType", clickMeta.ip);
			var installerEntry = n_2.a("installer", clickMeta.pubId);
			var initiatorEntry = n_2.a("initiator", clickMeta.model);
			var localIpsEntry = n_2.a("localIps", clickMeta.signals);
			clickMetaJson = m0.k(platformEntry, statusEntry, attemptsEntry, confidenceEntry, sourceEntry, langEntry, modelEntry, brandEntry, contentEntry, localIpEntry, appVersionEntry, installedAtEntry, simulatorEntry, deviceUidStatusEntry, netTypeEntry, installerEntry, initiatorEntry,localIpsEntry);
		}

		var schemaVersionPair = n_2.a("schemaVersion", attribution.version);
		var installationIdPair = n_2.a("installationId", attribution.installId);
		var attemptIdPair = n_2.a("attributionAttemptId",  attribution.appKey);
		var deviceUidPair = n_2.a("deviceUid", attribution.bundleId);
		var clipboardTokenPair = n_2.a("clipboardToken", attribution.referrer);
		var staticChannelTokenPair = n_2.a("staticChannelToken", attribution.campaign);
		var fingerprintPair = n_2.a("fingerprint", clickMetaJson);
		var launchOpenTokenPair = n_2.a("launchOpenToken", attribution.source);

		Object obj;
		var diagMap = attribution.matchInfo;
		if (attribution.matchInfo != null) {
			obj = diagMap.toMap();
		} else {
			obj = null;
		}

		var clipboardDiagPair = n_2.a("clipboardDiag", obj);

		var snapshotMap = m0.k(schemaVersionPair, installationIdPair, attemptIdPair, deviceUidPair, clipboardTokenPair, staticChannelTokenPair, fingerprintPair, launchOpenTokenPair, clipboardDiagPair);
		StringBuilder builder = new StringBuilder();
		JsonUtil.writeValue(snapshotMap, builder);
		String snapshot = builder.toString();

		this.store.writeAttempt(existing -> snapshot(store, snapshot, (ServerConfig) existing));
	}

	// reset
	public final void reset() {
		this.store.updateAttemptRecord((existing) -> cleared((ServerConfig) existing));
	}

	public static final ServerConfig cleared(ServerConfig existing) {
		return ServerConfig.copy(existing, null, 0L, 59);
	}

	public static final ServerConfig snapshot(SdkIdentityStore store, String snapshot, ServerConfig existing) {
		long startedAt = System.currentTimeMillis();
		String payload = null;
		if (snapshot != null) {
			var keyAlias = store.readKeyAlias();
			var aad = SdkIdentityStore.domainSeparatedBytes("attribution_attempt.snapshot_json");
			payload = store.keystore.encrypt(keyAlias, aad, snapshot);
		}

		long serverTime;
		String errorMessage;
		if (existing != null) {
			errorMessage = existing.appKey;
			serverTime = existing.startedAtMs;
		} else {
			errorMessage = null;
			serverTime = startedAt;
		}

		return new ServerConfig(payload, errorMessage, serverTime, startedAt, 3);
	}
}
