package app.install;

import wa.Collections2;

public final class TokenHolder2 implements Transport {
    public final String token;

    public TokenHolder2(String token) {
        this.token = token;
    }

    @Override
    public final void send(String value, boolean flag) {
        value.getClass();
    }

    @Override
    public final ClipMatchResult getSession() {
        return InputUtils.buildPayload(Collections2.empty(), -1, "not_read");
    }

    @Override
    public final String getLabel() {
        return this.token;
    }
}
