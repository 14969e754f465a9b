/*
 * Mutable holder for a weak reference, volatile so a newly set reference is visible across
 * threads.
 */
package app.install;

import java.lang.ref.WeakReference;

public final class WeakHolder {
    public volatile WeakReference ref;
}
