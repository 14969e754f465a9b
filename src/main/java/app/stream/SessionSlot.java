/*
 * Holds at most one pair of a session number and a value, with every read and write done under one
 * lock. replace installs a value for a session that the caller's predicate still reports alive.
 * clearIf removes the pair only when it holds that exact object, and take empties the slot and
 * returns its value.
 */
package app.stream;

import kotlin.jvm.functions.Function1;

import kotlin.Pair;
import kotlin.TuplesKt;

public final  class SessionSlot {
    public final Object lock = new Object();
    public Pair current;

    public final void clearIf(Object value) {
        value.getClass();
        synchronized (this.lock) {
            Object t = this.current != null ? this.current.getSecond() : null;
            // Identity comparison: an equal but distinct object leaves the slot untouched.
            if (t == value) {
                this.current = null;
            }
        }
    }

    public final Object replace(long seq, Object value, Function1 alive) {
        value.getClass();
        alive.getClass();
        synchronized (this.lock) {
            if (!((Boolean)alive.invoke(seq)).booleanValue()) throw new IllegalStateException(("session " + seq + " retired").toString());
            Pair pair = this.current;
            this.current = TuplesKt.to(seq, value);
            // only a different value held for the same session is handed back
            if (pair != null && ((Number) pair.getFirst()).longValue() != seq) return null;
            Object previous = pair != null ? pair.getSecond() : null;
            // For example, replace(5,A) then replace(5,B) returns A; a later replace(6,C) returns
            // null, and replace(6,C) again returns null.
            return previous != null && previous != value ? previous : null;
        }
    }

    public final Object take() {
        Pair pair;
        synchronized (this.lock) {
            pair = this.current;
            this.current = null;
        }
        return pair != null ? pair.getSecond() : null;
    }
}
