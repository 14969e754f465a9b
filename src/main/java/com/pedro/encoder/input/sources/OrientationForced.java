/*
 * Declares three orientation constants, PORTRAIT, LANDSCAPE and NONE, exposed through an
 * EnumEntries list built once from values().
 */
package com.pedro.encoder.input.sources;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OrientationForced {
    PORTRAIT,
    LANDSCAPE,
    NONE;

    private static final EnumEntries<OrientationForced> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<OrientationForced> getEntries() {
        return $ENTRIES;
    }
}
