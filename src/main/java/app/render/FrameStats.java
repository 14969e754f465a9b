/*
 * Thread-safe frame counter: resetFrames sets the count back to zero and also counts how many
 * resets have happened.
 */
package app.render;

public final class FrameStats {
    private final boolean enabled;
    private long frameCount;
    private long resetCount;
    public FrameStats(boolean enabled) {
        this.enabled = enabled;
    }

    public final synchronized void countFrame() {
        frameCount += 1;
    }

    public final synchronized void resetFrames() {
        frameCount = 0;
        resetCount += 1;
    }
}
