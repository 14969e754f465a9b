/*
 * A Transport that holds only a token: getLabel returns it, send does nothing beyond throwing
 * NullPointerException for a null value, and getSession always answers with a fixed "not_read"
 * payload over an empty list.
 */
package app.install;

import kotlin.collections.CollectionsKt;

public final class HostTokenReferrerSource implements Transport {
    public final String token;

    public HostTokenReferrerSource(String token) {
        this.token = token;
    }

    @Override
    public final void send(String value, boolean flag) {
        value.getClass();
    }

    @Override
    public final ClipMatchResult getSession() {
        return ResultBuilder.INSTANCE.buildPayload(CollectionsKt.emptyList(), -1, "not_read");
    }

    @Override
    public final String getLabel() {
        return this.token;
    }
}
