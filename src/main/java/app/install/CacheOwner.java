/*
 * Owns a BooleanLruCache that is created with this owner as its argument.
 */
package app.install;

public final class CacheOwner {
    public final BooleanLruCache cache;

    public CacheOwner() {
        this.cache = new BooleanLruCache(this);
    }
}
