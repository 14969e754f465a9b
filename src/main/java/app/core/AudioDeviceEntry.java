package app.core;

/**
 * An audio device as the routing rules see it: its AudioDeviceInfo id and type.
 */
public record AudioDeviceEntry(int id, int type) {
}
