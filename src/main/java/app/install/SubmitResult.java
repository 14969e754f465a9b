/*
 * Defines three constant outcomes that carry no fields or behavior of their own.
 */
package app.install;

import kotlin.enums.EnumEntriesKt;

public enum SubmitResult {
    CLOSED,
    DUPLICATE,
    ACCEPTED;

    static {
        EnumEntriesKt.enumEntries(new SubmitResult[0]);
    }
}
