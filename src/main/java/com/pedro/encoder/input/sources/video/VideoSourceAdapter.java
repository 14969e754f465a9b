/*
 * Declares an empty abstract video source class with no members.
 */
package com.pedro.encoder.input.sources.video;

public abstract class VideoSourceAdapter {
}
