/*
 * Accepts finite rates from 0.5 to 3.0 inclusive; NaN fails the checks.
 */
package app.stream;

public abstract class PlaybackRateValidator {

    public static final boolean isValidPlaybackRate(float f) {
        return Math.abs(f) <= Float.MAX_VALUE && 0.5f <= f && f <= 3.0f;
    }
}
