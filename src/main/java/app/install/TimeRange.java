/*
 * Holds a wall-clock anchor and a monotonic anchor value as two longs.
 */
package app.install;

public final class TimeRange {
	public final long anchorWallMs;
	public final long anchorMonotonicMs;

	public TimeRange(long anchorWallMs, long anchorMonotonicMs) {
		this.anchorWallMs = anchorWallMs;
		this.anchorMonotonicMs = anchorMonotonicMs;
	}
}
