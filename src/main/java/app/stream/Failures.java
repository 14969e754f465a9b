package app.stream;

public final class Failures {
    /**
     * Always throws, so the return statements after its callers are never reached.
     */
    public static void fail() {
        throw new va.f();
    }
}
