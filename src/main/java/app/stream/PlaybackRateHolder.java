/*
 * Holds a playback rate starting at 1.0, read and written under one lock; setRate returns the
 * value it stored.
 */
package app.stream;

public final class PlaybackRateHolder {

    public final Object lock = new Object();
    public float rate = 1.0f;

    public final float getRate() {
        float f;
        synchronized (lock) {
            f = this.rate;
        }
        return f;
    }

    public final float setRate(float f) {
        synchronized (lock) {
            this.rate = f;
        }
        return f;
    }
}
