/*
 * Keeps at most one pending camera operation per kind (torch, autofocus, auto-exposure), so a
 * newer request of a kind replaces the older one. Every method synchronizes on the instance, so
 * callers on different threads see a consistent set of slots.
 */
package org.webrtc;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class CameraControlSlots {
    static final int KIND_AE = 2;
    static final int KIND_AF = 1;
    private static final int KIND_COUNT = 3;
    static final int KIND_TORCH = 0;
    private final Op[] pending = new Op[3];

    /**
     * Immutable request record; kind must be 0, 1 or 2 because it indexes the pending array
     * directly.
     */
    public static final class Op {
        @Nullable
        final CameraControlCallback callback;
        final float bufX;
        final float bufY;
        final boolean on;
        final long opId;
        final int kind;

        public Op(long j, int i, float f, float f2, boolean z, @Nullable CameraControlCallback cameraControlCallback) {
            this.opId = j;
            this.kind = i;
            this.bufX = f;
            this.bufY = f2;
            this.on = z;
            this.callback = cameraControlCallback;
        }
    }

    /**
     * Empties every slot and returns the removed ops in kind order: torch, then AF, then AE. The
     * list is empty when nothing was pending.
     */
    public synchronized List<Op> clear() {
        ArrayList arrayList;
        arrayList = new ArrayList();
        for (int i = 0; i < 3; i++) {
            Op op = this.pending[i];
            if (op != null) {
                arrayList.add(op);
                this.pending[i] = null;
            }
        }
        return arrayList;
    }

    /**
     * Stores op in the slot for its kind and returns the op it displaced, or null when the slot
     * was empty.
     */
    @Nullable
    public synchronized Op offer(Op op) {
        Op op2;
        Op[] opArr = this.pending;
        int i = op.kind;
        op2 = opArr[i];
        opArr[i] = op;
        return op2;
    }

    /**
     * Removes and returns the pending op of the given kind, or null if none is waiting.
     */
    @Nullable
    public synchronized Op take(int i) {
        Op op;
        Op[] opArr = this.pending;
        op = opArr[i];
        opArr[i] = null;
        return op;
    }
}
