/*
 * Drives a screen capture's lifecycle through a Port callback interface, with state flags guarded
 * by the object lock. The first start opens and creates the capture, later starts re-attach, stop
 * detaches and resize forwards new sizes. A port failure in start, resize or stop calls release,
 * which closes the session for good and stops an owned projection once; revoked marks the
 * projection stopped before releasing.
 */
package com.pedro.encoder.input.sources.video;

import kotlin.ExceptionsKt;

public final class ScreenSourceSession<T> {

    private final Port<T> port;
    private final boolean ownsProjection;
    /**
     * Set after open succeeds; later starts attach instead of creating again.
     */
    private boolean created;
    /**
     * Only release sets this and nothing clears it, so start and resize throw from then on.
     */
    private boolean closed;
    private boolean running;
    /**
     * Lets stopProjection succeed at most once; set by a successful stop or by revoked.
     */
    private boolean projectionStopped;

    public interface Port<T> {
        void attach(T target, int width, int height);

        void create(T target, int width, int height);

        void detach();

        void open();

        void release();

        void resize(int width, int height);

        void stopProjection();
    }

    public ScreenSourceSession(Port<T> port, boolean ownsProjection) {
        this.port = port;
        this.ownsProjection = ownsProjection;
    }

    public final synchronized boolean isRunning() {
        return this.running && !this.closed;
    }

    public final synchronized boolean isClosed() {
        return this.closed;
    }

    public final synchronized void start(T target, int width, int height) {
        if (this.closed) {
            throw new IllegalStateException("Screen source has been released or its projection revoked".toString());
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid capture dimensions".toString());
        }
        // A second start while running is ignored, even with a different target or size.
        if (this.running) {
            return;
        }
        try {
            if (!this.created) {
                this.port.open();
                this.created = true;
                this.port.create(target, width, height);
            } else {
                this.port.attach(target, width, height);
            }
            this.running = true;
        } catch (Throwable startFailure) {
            try {
                release();
            } catch (Throwable cleanupFailure) {
                ExceptionsKt.addSuppressed(startFailure, cleanupFailure);
            }
            throw startFailure;
        }
    }

    public final synchronized void resize(int width, int height) {
        if (this.closed) {
            throw new IllegalStateException("Screen source is closed".toString());
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid capture dimensions".toString());
        }
        try {
            // Before the first start nothing exists, so the size is checked and dropped.
            if (this.created) {
                this.port.resize(width, height);
            }
        } catch (Throwable resizeFailure) {
            try {
                release();
            } catch (Throwable cleanupFailure) {
                ExceptionsKt.addSuppressed(resizeFailure, cleanupFailure);
            }
            throw resizeFailure;
        }
    }

    public final synchronized void stop() {
        if (!this.running || this.closed) {
            return;
        }
        try {
            this.port.detach();
            this.running = false;
        } catch (Throwable stopFailure) {
            try {
                release();
            } catch (Throwable cleanupFailure) {
                ExceptionsKt.addSuppressed(stopFailure, cleanupFailure);
            }
            throw stopFailure;
        }
    }

    public final synchronized void release() {
        Throwable releaseFailure = null;
        // Flags are set before any port call so the session counts as closed even if those calls
        // throw.
        this.closed = true;
        this.running = false;
        try {
            // A failure here is held, not thrown, so stopProjection is still attempted.
            this.port.release();
        } catch (Throwable failure) {
            releaseFailure = failure;
        }
        if (this.ownsProjection && !this.projectionStopped) {
            try {
                this.port.stopProjection();
                this.projectionStopped = true;
            } catch (Throwable failure) {
                if (releaseFailure == null) {
                    releaseFailure = failure;
                } else {
                    ExceptionsKt.addSuppressed(releaseFailure, failure);
                }
            }
        }
        if (releaseFailure != null) {
            throw rethrow(releaseFailure);
        }
    }

    public final synchronized boolean revoked() {
        if (this.closed) {
            return false;
        }
        // Setting this first makes the release below skip stopProjection.
        this.projectionStopped = true;
        release();
        return true;
    }

    // Throws the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable failure) throws E {
        // The erased cast lets checked exceptions pass through unwrapped; the return type only
        // lets callers write throw.
        throw (E) failure;
    }
}
