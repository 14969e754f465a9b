/* Stand-in for Glide's RequestOptions (com.bumptech.glide.request): the transformation a load applies. */
package com.bumptech.glide.request;

public class RequestOptions {
    public boolean circleCrop;

    public static RequestOptions circleCropTransform() {
        RequestOptions options = new RequestOptions();
        options.circleCrop = true;
        return options;
    }
}
