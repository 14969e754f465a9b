package com.pedro.encoder.input.gl.render;

import java.util.List;

/**
 * Compares by reference, not equals(), so equal but distinct objects end the prefix. An empty list
 * gives 0. Example: [a, b, c] and [a, b, d] give 2.
 */
public final class FilterRenderPlanKt {
    // Counts the leading positions where both lists hold the very same instance.
    public static final <T> int sharedIdentityPrefixSize(List<? extends T> first, List<? extends T> second) {
        int index = 0;
        int limit = Math.min(first.size(), second.size());
        while (index < limit) {
            if (first.get(index) != second.get(index)) {
                return index;
            }
            index++;
        }
        return limit;
    }
}
