/*
 * Immutable value implementing the SDK's PreparedShare, returning its occurrence id and share
 * token exactly as given.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

public final class PreparedShareImpl implements InstallPlusSdk.PreparedShare {
    public final String occurrenceId;
    public final String shareToken;

    public PreparedShareImpl(String occurrenceId, String shareToken) {
        this.occurrenceId = occurrenceId;
        this.shareToken = shareToken;
    }

    @Override
    public final String getOccurrenceId() {
        return occurrenceId;
    }

    @Override
    public final String getShareToken() {
        return shareToken;
    }

    @Override
    public final String toString() {
        // Both fields are printed verbatim, including the full share token.
        return "PreparedShare(occurrenceId=" + occurrenceId + ", shareToken=" + shareToken + ")";
    }
}
