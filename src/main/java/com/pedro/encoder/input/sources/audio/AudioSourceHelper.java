/*
 * Holds only a static init method whose body is empty.
 */
package com.pedro.encoder.input.sources.audio;

public abstract class AudioSourceHelper {
    public static void init() {
    }
}
