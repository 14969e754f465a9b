/* Stand-in for Glide (com.bumptech.glide): the entry point; it keeps no cache, so clearing one has nothing to drop. */
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    private static Glide glide;
    private MemoryCategory memoryCategory = MemoryCategory.NORMAL;

    public static synchronized Glide get(Context context) {
        if (glide == null) glide = new Glide();
        return glide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public MemoryCategory setMemoryCategory(MemoryCategory memoryCategory) {
        MemoryCategory old = this.memoryCategory;
        this.memoryCategory = memoryCategory;
        return old;
    }

    public void clearMemory() {}

    public void clearDiskCache() {}
}
