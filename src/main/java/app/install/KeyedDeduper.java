/*
 * Deduplicates requests by key. A key is claimed in the owner's cache before the RetryGate request
 * and released once its handle reports done.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import tasks.CancelHandle;

import kotlin.Unit;

public abstract class KeyedDeduper {
    public static final Unit releaseKeyIfDone(CacheOwner owner, String key, Function1 onRelease, CancelHandle r) {
        if (r.isDone()) {
            if (key != null) {
                // Every cache access is locked because the map is not thread-safe. A handle that
                // is not done leaves the key claimed, and onRelease runs either way.
                synchronized (owner.cache) {
                    owner.cache.remove(key);
                }
            }
        }
        onRelease.invoke(r);
        return Unit.INSTANCE;
    }

    // Returns false when the key is already claimed; a null key is always claimed.
    public static final boolean claimKey(RetryGate retryGate, CacheOwner cacheOwner, String key, Function1<InstallPlusSdk, Unit> request, Function1<CancelHandle, Unit> onRelease) {
        boolean claimed;
        if (key == null) {
            claimed = true;
        } else {
            synchronized (cacheOwner.cache) {
                // put returns the previous value, so null means this call added the key; a second
                // call with the same key sees TRUE and is refused.
                claimed = cacheOwner.cache.put(key, Boolean.TRUE) == null;
            }
        }
        if (!claimed) {
            return false;
        }
        retryGate.request(request, handle -> releaseKeyIfDone(cacheOwner, key, onRelease, (CancelHandle) handle));
        return true;
    }
}
