/*
 * Holds one collection of device signals and serializes it into UTF-8 JSON bytes. toBytes builds
 * an insertion-ordered map in which most optional values are written only when non-null. Language
 * and locale are checked against DeviceSignals patterns, Build properties and the GPU renderer are
 * clipped with truncateUtf8, and detail lists are limited and left out when empty. Extras are
 * copied only for keys listed in DeviceSignals.featureMap.
 */
package app.install;

import android.os.Build;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DeviceFingerprint {
	public final long collectedAt;
	public final Boolean envChecked;
	/**
	 * toBytes calls toList on it unconditionally, so it is expected to be non-null.
	 */
	public final List envHits;
	public final Boolean gpuSoftware;
	public final Boolean root;
	/**
	 * Serialized only when root is non-null, and then copied with toList, so it must be non-null
	 * whenever root is.
	 */
	public final List rootEvidence;
	public final Boolean hook;
	/**
	 * Serialized only when hook is non-null, and then copied with toList, so it must be non-null
	 * whenever hook is.
	 */
	public final List hookEvidence;
	public final Boolean adbEnabled;
	public final Boolean developerOptions;
	public final Boolean stayAwakeCharging;
	public final String sensorMotion;
	public final Boolean virtualDisplay;
	public final Boolean accessibilityEnabled;
	public final Boolean emulatorFlag;
	public final String launchSource;
	public final String language;
	public final String locale;
	public final String screen;
	public final String gpuRenderer;
	public final List envDetail;
	public final List rootDetail;
	public final List hookDetail;
	public final List abis;
	/**
	 * Only keys found in DeviceSignals.featureMap are read from this map; their values are cast to
	 * Boolean and written only when non-null.
	 */
	public final Map extras;
	public final Boolean batteryCharging;
	/**
	 * Written only when it lies in 0..255.
	 */
	public final Integer displayCount;

	public DeviceFingerprint(
			long collectedAt,
			Boolean envChecked,
			List envHits,
			Boolean gpuSoftware,
			Boolean root,
			List rootEvidence,
			Boolean hook,
			List hookEvidence,
			Boolean adbEnabled,
			Boolean developerOptions,
			Boolean stayAwakeCharging,
			String sensorMotion,
			Boolean virtualDisplay,
			Boolean accessibilityEnabled,
			Boolean emulatorFlag,
			String launchSource,
			String language,
			String locale,
			String screen,
			String brand,
			String model,
			String gpuRenderer,
			List envDetail,
			List rootDetail,
			List hookDetail,
			List abis,
			Map extras,
			Boolean batteryCharging,
			Integer displayCount) {
		this.collectedAt = collectedAt;
		this.envChecked = envChecked;
		this.envHits = envHits;
		this.gpuSoftware = gpuSoftware;
		this.root = root;
		this.rootEvidence = rootEvidence;
		this.hook = hook;
		this.hookEvidence = hookEvidence;
		this.adbEnabled = adbEnabled;
		this.developerOptions = developerOptions;
		this.stayAwakeCharging = stayAwakeCharging;
		this.sensorMotion = sensorMotion;
		this.virtualDisplay = virtualDisplay;
		this.accessibilityEnabled = accessibilityEnabled;
		this.emulatorFlag = emulatorFlag;
		this.launchSource = launchSource;
		this.language = language;
		this.locale = locale;
		this.screen = screen;
		this.gpuRenderer = gpuRenderer;
		this.envDetail = envDetail;
		this.rootDetail = rootDetail;
		this.hookDetail = hookDetail;
		this.abis = abis;
		this.extras = extras;
		this.batteryCharging = batteryCharging;
		this.displayCount = displayCount;
	}

	// toBytes
	public final byte[] toBytes() {
		LinkedHashMap bytes = new LinkedHashMap();
		bytes.put("", 1);
		// collected_at, env_checked and env_hits are always put, even when envChecked is null.
		bytes.put("collected_at", this.collectedAt);
		bytes.put("env_checked", this.envChecked);
		bytes.put("env_hits", CollectionsKt.toList(this.envHits));
		Boolean gpuSoftware = this.gpuSoftware;
		if (gpuSoftware != null) bytes.put("gpu_software", gpuSoftware);
		Boolean root = this.root;
		// Evidence travels with its flag: with root null neither key appears.
		if (root != null) {
			bytes.put("root", root);
				bytes.put("root_evidence", CollectionsKt.toList(this.rootEvidence));
		}

		Boolean hook = this.hook;
        if (hook != null) {
            bytes.put("hook", hook);
				bytes.put("hook_evidence", CollectionsKt.toList(this.hookEvidence));
        }

        Boolean adbEnabled = this.adbEnabled;
        if (adbEnabled != null) bytes.put("adb_enabled", adbEnabled);
        Boolean developerOptions = this.developerOptions;
        if (developerOptions != null) bytes.put("developer_options", developerOptions);
        Boolean stayAwakeCharging = this.stayAwakeCharging;
        if (stayAwakeCharging != null) bytes.put("stay_awake_charging", stayAwakeCharging);
        String sensorMotion = this.sensorMotion;
        if (sensorMotion != null) bytes.put("sensor_motion", sensorMotion);
        Boolean virtualDisplay = this.virtualDisplay;
        if (virtualDisplay != null) bytes.put("virtual_display", virtualDisplay);
        Boolean accessibilityEnabled = this.accessibilityEnabled;
        if (accessibilityEnabled != null) bytes.put("accessibility_enabled", accessibilityEnabled);
        Boolean emulatorFlag = this.emulatorFlag;
        if (emulatorFlag != null) bytes.put("", emulatorFlag);
        // launch_source is put even when null, unlike the optional fields around it.
        bytes.put("launch_source",launchSource);

        String language = this.language;
		if (language != null) {
			// A language that fails appIdPattern is dropped rather than sent.
			if (!DeviceSignals.appIdPattern.matches(language)) {
				language = null;
			}
			if (language != null) bytes.put("", language);
		}

		String locale = this.locale;
		if (locale != null) {
			LinkedHashMap featureMap = DeviceSignals.featureMap;
			char[] segments = {'-'};
			// split with limit 0 keeps every segment and returns at least one element, so
			// parts.get(0) is safe even when the locale has no dash.
			List parts = StringsKt.split(locale, segments, false, 0);
			// The first segment is taken as is; only the final pattern check on the whole tag
			// judges it.
			Collection tags = CollectionsKt.mutableListOf(new String[]{(String) parts.get(0)});
			// keeps the language, an optional 4-letter script and a 2-letter or 3-digit region
			int i = 1;
			// The second segment counts as a script only when it is exactly four letters; the
			// region is then looked for at index 2 instead of 1.
			if (1 < parts.size() && ((String) parts.get(1)).length() == 4) {
				CharSequence subSequence = (CharSequence) parts.get(1);
				boolean z = true;
				int i2 = 0;
				while (true) {
					if (i2 < subSequence.length()) {
						if (!Character.isLetter(subSequence.charAt(i2))) {
							z = false;
							break;
						}
						i2++;
					} else {
						break;
					}
				}
				if (z) {
					tags.add(parts.get(1));
					i = 2;
				}
			}
			// Only the one segment after the language or script is examined and anything after it
			// is dropped; for example "zh-Hant-TW-x" becomes "zh-Hant-TW", "es-419" stays as is,
			// and "en-ABCD1" becomes "en".
			if (i < parts.size()) {
				if (((String) parts.get(i)).length() != 2) {
					if (((String) parts.get(i)).length() == 3) {
						CharSequence subSequence2 = (CharSequence) parts.get(i);
						boolean z2 = true;
						for (int i3 = 0; i3 < subSequence2.length(); i3++) {
							char charAt = subSequence2.charAt(i3);
							// Rejects anything outside ASCII '0' to '9', ':' being the character
							// right after '9'.
							if ('0' > charAt || charAt >= ':') {
								z2 = false;
								break;
							}
						}
						if (z2) tags.add(parts.get(i));
					}
				} else {
					CharSequence subSequence3 = (CharSequence) parts.get(i);
					boolean z3 = true;
					for (int i4 = 0; i4 < subSequence3.length(); i4++) {
						if (!Character.isLetter(subSequence3.charAt(i4))) {
							z3 = false;
							break;
						}
					}
					if (z3) tags.add(parts.get(i));
				}
			}
			// A limit of -1 means no truncation, so the "..." marker is never used.
			String tagLocale = CollectionsKt.joinToString(tags, "-", "", "", -1, "...", null);
			// The rebuilt tag is dropped whole if it fails tokenPattern, and is otherwise stored
			// under "lang".
			if (!DeviceSignals.tokenPattern.matches(tagLocale)) {
				tagLocale = null;
			}
			if (tagLocale != null) bytes.put("lang", tagLocale);
		}

		String screen = this.screen;
		if (screen != null) bytes.put("screen", screen);
		// Build values are read when toBytes runs, not when the object is built, and are clipped
		// to a limit of 256; a null result leaves the key out.
		String manufacturer = DeviceSignals.truncateUtf8(256, Build.MANUFACTURER);
		if (manufacturer != null) bytes.put("build_manufacturer", manufacturer);
		String brand = DeviceSignals.truncateUtf8(256, Build.BRAND);
		if (brand != null) bytes.put("build_brand", brand);
		String model = DeviceSignals.truncateUtf8(256, Build.MODEL);
		if (model != null) bytes.put("build_model", model);
		String product = DeviceSignals.truncateUtf8(256, Build.PRODUCT);
		if (product != null) bytes.put("build_product", product);
		String device = DeviceSignals.truncateUtf8(256, Build.DEVICE);
		if (device != null) bytes.put("build_device", device);
		String hardware = DeviceSignals.truncateUtf8(256, Build.HARDWARE);
		if (hardware != null) bytes.put("build_hardware", hardware);
		String fingerprint = DeviceSignals.truncateUtf8(256, Build.FINGERPRINT);
		if (fingerprint != null) bytes.put("build_fingerprint", fingerprint);
		String gpuRenderer = DeviceSignals.truncateUtf8(256, this.gpuRenderer);
		if (gpuRenderer != null) bytes.put("gpu_renderer", gpuRenderer);

		// limitEntries caps each list, and an empty result leaves the key out rather than sending
		// an empty array.
		Collection envDetail = DeviceSignals.limitEntries(this.envDetail);
		Collection envSubset = true != envDetail.isEmpty() ? envDetail : null;
		if (envSubset != null) bytes.put("env_detail", envSubset);
		Collection rootDetail = DeviceSignals.limitEntries(this.rootDetail);
		Collection rootSubset = true != rootDetail.isEmpty() ? rootDetail : null;
		if (rootSubset != null) bytes.put("root_detail", rootSubset);
		Collection hookDetail = DeviceSignals.limitEntries(this.hookDetail);
		Collection hookSubset = true != hookDetail.isEmpty() ? hookDetail : null;
		if (hookSubset != null) bytes.put("hook_detail", hookSubset);
		Collection abis = DeviceSignals.limitEntries(this.abis);
		Collection abiSubset = true != abis.isEmpty() ? abis : null;
		if (abiSubset != null) bytes.put("abis", abiSubset);

		// Iterating featureMap's keys makes the output order follow featureMap, not extras; extras
		// itself must be non-null.
		Iterator featureIterator = DeviceSignals.featureMap.keySet().iterator();
		while (featureIterator.hasNext()) {
			String value = (String) featureIterator.next();
			Boolean bool = (Boolean) this.extras.get(value);
			if (bool != null) {
				bytes.put(value, bool);
			}
		}

		Boolean batteryCharging = this.batteryCharging;
		if (batteryCharging != null) bytes.put("battery_charging", batteryCharging);
		Number number = (Number) this.displayCount;
		if (number != null) {
			int intValue = number.intValue();
			Number number2 = null;
			// Counts outside 0..255 are dropped: -1 or 300 send nothing, while 2 sends 2.
			if (intValue >= 0 && intValue < 256) {
				number2 = number;
			}
			if (number2 != null) bytes.put("display_count",  number2.intValue());
		}

		StringBuilder sb = new StringBuilder();
		JsonCodec.writeValue(bytes, sb);
		String json = sb.toString();
		// The result is the UTF-8 encoding of the JSON text built from the map above.
		byte[] data = json.getBytes(Charsets.UTF_8);
		return data;
	}

	@Override
	public final String toString() {
		// Returns a fixed placeholder, so the collected signals never show up in string output.
		return "-";
	}
}
