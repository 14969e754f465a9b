/*
 * Declares three constants, PREVIEW, OUTPUT and ALL, and exposes them through an EnumEntries list
 * built once from values().
 */
package com.pedro.encoder.input.gl.render;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RenderMode {
    PREVIEW,
    OUTPUT,
    ALL;

    private static final EnumEntries<RenderMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<RenderMode> getEntries() {
        return $ENTRIES;
    }
}
