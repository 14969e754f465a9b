/*
 * Declares an empty abstract audio source class with no members.
 */
package com.pedro.encoder.input.sources.audio;

public abstract class AudioSourceAdapter {
}
