/* Stand-in for Glide's RequestManager (com.bumptech.glide): starts loads; no load is ever bound to a view here, so clearing a view has nothing to cancel. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(File file) {
        return new RequestBuilder<>(context, file);
    }

    public void clear(View view) {}
}
