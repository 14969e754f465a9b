/*
 * Immutable install-attribution result behind the public InstallData interface, holding match and
 * reinstall flags, a share id, an error and the attribution parameters.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InstallDataImpl implements InstallPlusSdk.InstallData {
	public final boolean matched;
	public final boolean reinstall;
	public final String shareId;
	public final InstallPlusSdk.Error error;
	public final Map params;

	public InstallDataImpl(boolean matched, Map params, boolean isReinstall, String shareId, InstallPlusSdk.Error error) {
		this.matched = matched;
		this.reinstall = isReinstall;
		this.shareId = shareId;
		this.error = error;
		// Copying into a new LinkedHashMap keeps insertion order and detaches the result from
		// later changes to the caller's map; the unmodifiable wrapper stops callers of getParams
		// from changing it. A null params throws here.
		Map copy = new LinkedHashMap(params);
		this.params = Collections.unmodifiableMap(copy);
	}

	@Override
	public final InstallPlusSdk.Error getError() {
		return error;
	}

	@Override
	public final boolean getMatched() {
		return matched;
	}

	@Override
	public final Map getParams() {
		return params;
	}

	@Override
	public final String getShareId() {
		return shareId;
	}

	@Override
	public final boolean isReinstall() {
		return reinstall;
	}

	@Override
	public final String toString() {
		return "InstallData(matched=" + matched + ", params=" + params + ", isReinstall=" + reinstall + ", shareId=" + shareId + ", error=" + error + ")";
	}
}
