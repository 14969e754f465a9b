/*
 * Switches from the current video source to a candidate through a Port, under the object lock with
 * a flag blocking nested switches. A change retries earlier failed cleanups, prepares the
 * candidate, stops the current source, selects the candidate, runs promote and starts the
 * candidate if the old one was running. If a switch step fails the candidate is retired, the old
 * source reselected and rollback run; on success the old source is retired and any cleanup failure
 * goes to retirementFailed.
 */
package com.pedro.encoder.input.sources.video;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import kotlin.ExceptionsKt;

import kotlin.collections.CollectionsKt;

public final class VideoSourceHandoff<T> {

    private final Port<T> port;

    // Sources whose stop or release failed; retried on the next transition.
    private final Set<T> retiring;
    /**
     * Set only inside change; synchronized is reentrant, so a same-thread call from promote or a
     * port callback sees it and is rejected.
     */
    private boolean changing;

    public interface Port<T> {
        T current();

        void release(T source);

        void select(T source);

        void start(T source);

        boolean running(T source);

        void prepare(T source);

        void stop(T source);

        void retirementFailed(Throwable failure);
    }

    public VideoSourceHandoff(Port<T> port) {
        this.port = port;
        // Identity-based, so two equal but distinct sources are tracked separately.
        Set initial = Collections.newSetFromMap(new IdentityHashMap<>());
        this.retiring = initial;
    }

    public final synchronized void change(T candidate, Function0 promote, Function0 rollback) {
        T current = this.port.current();
        if (candidate == current) {
            throw new IllegalArgumentException("Candidate is already the current source".toString());
        }
        if (this.changing) {
            IllegalStateException alreadyChanging = new IllegalStateException("Video source transition is already in progress");
            // The candidate is retired on every failure path, so the caller gives up ownership of
            // it even when the call throws.
            Throwable cleanupFailure = retire(candidate);
            if (cleanupFailure != null) {
                alreadyChanging.addSuppressed(cleanupFailure);
            }
            throw alreadyChanging;
        }
        this.changing = true;
        try {
            try {
                // If any earlier source still fails cleanup, the change aborts before the current
                // source is touched.
                releasePending();
            } catch (Throwable pendingFailure) {
                Throwable cleanupFailure = retire(candidate);
                if (cleanupFailure != null) {
                    pendingFailure.addSuppressed(cleanupFailure);
                }
                throw pendingFailure;
            }
            // Read before the stop so the candidate is started only if the old source was running.
            boolean currentRunning = this.port.running(current);
            try {
                this.port.prepare(candidate);
            } catch (Throwable prepareFailure) {
                Throwable cleanupFailure2 = retire(candidate);
                if (cleanupFailure2 != null) {
                    prepareFailure.addSuppressed(cleanupFailure2);
                }
                throw prepareFailure;
            }
            try {
                this.port.stop(current);
                this.port.select(candidate);
                promote.invoke();
                if (currentRunning) {
                    this.port.start(candidate);
                }
            } catch (Throwable switchFailure) {
                // Drop the candidate and go back to the previous source.
                Throwable candidateFailure = retire(candidate);
                if (candidateFailure != null) {
                    switchFailure.addSuppressed(candidateFailure);
                }
                this.port.select(current);
                try {
                    rollback.invoke();
                    // The old source was stopped above; it is restarted only if the candidate
                    // cleaned up without error and it had been running.
                    if (candidateFailure == null && currentRunning && !this.port.running(current)) {
                        this.port.start(current);
                    }
                } catch (Throwable rollbackFailure) {
                    ExceptionsKt.addSuppressed(switchFailure, rollbackFailure);
                }
                throw switchFailure;
            }
            // retire stops the old source a second time and releases it; a failure keeps it
            // pending and is reported, not thrown.
            Throwable retireFailure = retire(current);
            if (retireFailure != null) {
                this.port.retirementFailed(retireFailure);
            }
        } finally {
            this.changing = false;
        }
    }

    public final synchronized void releasePending() {
        Throwable failure = null;
        // Loops over a copy because retire removes entries from the set.
        Iterator it = CollectionsKt.toList(this.retiring).iterator();
        while (it.hasNext()) {
            T pendingSource = (T) it.next();
            Throwable cleanupFailure = retire(pendingSource);
            if (cleanupFailure != null) {
                // Every pending source is tried; the first failure is thrown with later ones
                // suppressed.
                if (failure == null) {
                    failure = cleanupFailure;
                } else {
                    ExceptionsKt.addSuppressed(failure, cleanupFailure);
                }
            }
        }
        if (failure != null) {
            throw rethrow(failure);
        }
    }

    // Stops and releases a source; it stays pending until both steps succeed.
    private final Throwable retire(T source) {
        // Added first so a failing stop or release leaves it pending; release is attempted even
        // when stop failed.
        this.retiring.add(source);
        Throwable failure = null;
        try {
            this.port.stop(source);
        } catch (Throwable stopFailure) {
            failure = stopFailure;
        }
        try {
            this.port.release(source);
        } catch (Throwable releaseFailure) {
            if (failure == null) {
                failure = releaseFailure;
            } else {
                ExceptionsKt.addSuppressed(failure, releaseFailure);
            }
        }
        if (failure == null) {
            this.retiring.remove(source);
        }
        return failure;
    }

    // Throws the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable failure) throws E {
        throw (E) failure;
    }
}
