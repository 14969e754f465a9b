package app.install;

import p.CancelHandle;

/**
 * Immutable pairing of a cancel handle with its pinned flag.
 */
public final class KeyHolder implements SDKResult {
    public final CancelHandle key;
    public final boolean isPinned;

    public KeyHolder(CancelHandle key, boolean isPinned) {
        this.key = key;
        this.isPinned = isPinned;
    }
}
