/*
 * Immutable description of one stored file: a key taken from the uri argument, the file and its
 * temporary file, a byte size, a MIME type, a pinned flag and an owning ListenerHandle. Every
 * reference argument is null-checked in the constructor, while sizeBytes is stored unchecked.
 */
package app.stream;

import java.io.File;

public final class StorageRecord {
    public final String key;
    public final File file;
    public final File tempFile;
    public final long sizeBytes;
    public final String mimeType;
    public final boolean pinned;

    public final ListenerHandle owner;

    public StorageRecord(String uri, File file, File tempFile, long sizeBytes, String mimeType, boolean cacheHit, ListenerHandle listenerHandle) {
        uri.getClass();
        file.getClass();
        tempFile.getClass();
        mimeType.getClass();
        listenerHandle.getClass();

        this.key = uri;
        this.file = file;
        this.tempFile = tempFile;
        this.sizeBytes = sizeBytes;
        this.mimeType = mimeType;
        // pinned takes the cacheHit argument, and nothing else here sets it.
        this.pinned = cacheHit;
        this.owner = listenerHandle;
    }

    public final File getFile() {
        return this.file;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final boolean isPinned() {
        return this.pinned;
    }

    public final File getTempFile() {
        return this.tempFile;
    }

    public final ListenerHandle getOwner() {
        return this.owner;
    }

    public final long getSizeBytes() {
        return this.sizeBytes;
    }

    public final String getKey() {
        return this.key;
    }
}
