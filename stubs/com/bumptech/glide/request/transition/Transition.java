/* Stand-in for Glide's Transition (com.bumptech.glide.request.transition): the animation of a result; the stand-in hands none (null). */
package com.bumptech.glide.request.transition;

public interface Transition<R> {}
