/*
 * Throws NoWhenBranchMatchedException for switch branches that should not occur.
 */
package app.stream;

import kotlin.NoWhenBranchMatchedException;

public final class Failures {
    public static void fail() {
        throw new NoWhenBranchMatchedException();
    }
}
