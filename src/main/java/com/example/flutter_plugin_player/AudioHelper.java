package com.example.flutter_plugin_player;

/**
 * Each PlayerState holds one. Nothing in the tree starts audio through it, so reset (before a media
 * relay starts or stops) and release (on a PK change and on release) have nothing to stop.
 */
public class AudioHelper {
    public void reset() {
    }

    public void release() {
    }
}
