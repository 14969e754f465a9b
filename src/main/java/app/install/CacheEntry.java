package app.install;

/** The open app session: id, start time text and clock offset, start elapsed time, and the duration before it resumed. */
public final class CacheEntry {
    public final String scope;
    public final String label;
    public final Long expiresAt;
    public final long count;
    public final long updatedAt;

    public CacheEntry(String scope, String label, Long expiresAt, long count, long updatedAt) {
        this.scope = scope;
        this.label = label;
        this.expiresAt = expiresAt;
        this.count = count;
        this.updatedAt = updatedAt;
    }
}
