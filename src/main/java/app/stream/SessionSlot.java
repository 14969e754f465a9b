package app.stream;

import kotlin.jvm.functions.Function1;

import va.h_2;

/**
 * Holds at most one value tagged with a session number; every access goes through lock.
 */
public final  class SessionSlot {
    public final Object lock = new Object();
    public h_2 current;

    public final void clearIf(Object value) {
        value.getClass();
        synchronized (this.lock) {
            Object t = this.current != null ? this.current.d() : null;
            // This compares by identity, so a clear for an older value leaves a newer one in
            // place.
            if (t == value) {
                this.current = null;
            }
        }
    }

    public final Object replace(long seq, Object value, Function1 alive) {
        value.getClass();
        alive.getClass();
        synchronized (this.lock) {
            // A rejected session throws IllegalStateException and leaves the slot unchanged.
            if (!((Boolean)alive.invoke(seq)).booleanValue()) throw new IllegalStateException(("session " + seq + " retired").toString());
            h_2 pair = this.current;
            // The new value is stored even when nothing is handed back.
            this.current = va.n_2.a(seq, value);
            // only a different value held for the same session is handed back
            if (pair != null && ((Number) pair.c()).longValue() != seq) return null;
            Object previous = pair != null ? pair.d() : null;
            return previous != null && previous != value ? previous : null;
        }
    }

    public final Object take() {
        h_2 pair;
        synchronized (this.lock) {
            pair = this.current;
            this.current = null;
        }
        return pair != null ? pair.d() : null;
    }
}
