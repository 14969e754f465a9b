package app.stream;

public abstract class DurationUtils {

    public static final long clampNonNegative(long j) {
        return rb.j_2.d(j, 0L);
    }
}
