package app.install;

import tasks.CancelHandle;

/**
 * Immutable pairing of a failure handle with its retry flag.
 */
public final class KeyHolder implements SdkComponent {
    public final CancelHandle key;
    public final boolean flag;

    public KeyHolder(CancelHandle key, boolean flag) {
        this.key = key;
        this.flag = flag;
    }
}
