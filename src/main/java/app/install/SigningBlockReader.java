/*
 * Finds the APK Signing Block in a ZIP archive and returns the value of one id/value pair in it.
 * It first finds the end of central directory record in the file tail. The central directory
 * offset from that record leads to the 24-byte footer just before the directory, which holds the
 * block size and magic. It then reads the whole block and walks its pairs. Any inconsistency,
 * unreadable range or duplicate id yields null.
 */
package app.install;

import java.io.IOException;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public abstract class SigningBlockReader {
    public static final byte[] magic = "APK Sig Block 42".getBytes(Charsets.ISO_8859_1);

    public static byte[] findSigningBlock(RandomAccessReader randomAccessReader) {
        long length;
        synchronized (randomAccessReader.lock) {
            length = 0L;
            try {
                length = randomAccessReader.file.length();
            } catch (IOException e) {
                // an unreadable file is treated as empty
            }
        }
        // 22 bytes is the smallest end of central directory record.
        if (length < 22) {
            return null;
        }
        // The tail spans the largest possible record, 22 bytes plus a comment of up to 65535
        // bytes, clipped to the file length.
        int tailSize = (int) Math.min(length, 65557L);
        long tailStart = length - tailSize;
        byte[] tail = randomAccessReader.readAt(tailStart, tailSize);
        Long centralDirectoryOffset = null;
        if (tail != null) {
            // Scan backwards for the end of central directory record
            for (int offset = tailSize - 22; -1 < offset; offset--) {
                if (SigningBlockReader.readUnsignedInt(tail, offset) != 101010256) {
                    continue;
                }
                long recordStart = offset + tailStart;
                // The record must end exactly at the end of the file, so its comment length
                // accounts for every remaining byte.
                if (recordStart + 22 + SigningBlockReader.readUnsignedShort(tail, offset + 20) != length) {
                    continue;
                }
                int diskNumber = SigningBlockReader.readUnsignedShort(tail, offset + 4);
                int centralDirectoryDisk = SigningBlockReader.readUnsignedShort(tail, offset + 6);
                int entriesOnDisk = SigningBlockReader.readUnsignedShort(tail, offset + 8);
                int totalEntries = SigningBlockReader.readUnsignedShort(tail, offset + 10);
                long centralDirectorySize = SigningBlockReader.readUnsignedInt(tail, offset + 12);
                long centralDirectoryStart = SigningBlockReader.readUnsignedInt(tail, offset + 16);
                // All-ones values mark ZIP64 fields; records that use them are skipped.
                if (entriesOnDisk == 65535 || totalEntries == 65535 || centralDirectorySize == 4294967295L || centralDirectoryStart == 4294967295L) {
                    continue;
                }
                // Only a single-disk archive whose central directory ends right where this record
                // starts is accepted.
                if (diskNumber != 0 || centralDirectoryDisk != 0 || entriesOnDisk != totalEntries || centralDirectoryStart + centralDirectorySize != recordStart) {
                    continue;
                }
                centralDirectoryOffset = centralDirectoryStart;
                break;
            }
        }
        if (centralDirectoryOffset == null) {
            return null;
        }
        long cdOffset = centralDirectoryOffset.longValue();
        if (cdOffset < 24 || cdOffset > length) {
            return null;
        }
        byte[] footer = randomAccessReader.readAt(cdOffset - 24, 24);
        if (footer == null) {
            return null;
        }
        byte[] expected = magic;
        if (expected.length + 8 > footer.length) {
            return null;
        }
        for (int i = 0; i < expected.length; i++) {
            if (footer[8 + i] != expected[i]) {
                return null;
            }
        }
        long blockSize = SigningBlockReader.readLong(footer, 0);
        // The size field counts everything after itself, so the block starts 8 bytes before
        // cdOffset minus blockSize. Example: cdOffset 10000 and blockSize 4096 give blockStart
        // 5896 and blockLength 4104.
        long blockStart = (cdOffset - 8) - blockSize;
        if (blockSize < 0 || blockStart < 0 || 8 + blockStart > length) {
            return null;
        }
        long blockLength = cdOffset - blockStart;
        // Blocks above 8 MiB are refused before the read buffer is allocated.
        if (blockLength < 24 || blockLength > 8388608) {
            return null;
        }
        byte[] block = randomAccessReader.readAt(blockStart, (int) blockLength);
        // The leading size field must repeat the size stored in the footer.
        if (block == null || SigningBlockReader.readLong(block, 0) != blockSize) {
            return null;
        }
        int blockEnd = block.length;
        int pairsEnd = block.length - 24;
        byte[] result = null;
        int position = 8;
        // Walk the length-prefixed id/value pairs of the block
        while (position < pairsEnd) {
            // Pairs lie between the leading size field and the 24-byte footer, and each pair needs
            // its 8-byte length to fit before that footer.
            if (position > blockEnd - 32) {
                return null;
            }
            long pairLength = SigningBlockReader.readLong(block, position);
            // A pair must hold at least its 4-byte id, and its length must fit an int.
            if (pairLength < 4 || pairLength > 2147483647L) {
                return null;
            }
            int idOffset = position + 8;
            if (pairLength > pairsEnd - idOffset) {
                return null;
            }
            int next = ((int) pairLength) + idOffset;
            // Only the matching id has its value after the 4-byte id kept. A second match makes
            // the block ambiguous and returns null.
            if (SigningBlockReader.readUnsignedInt(block, idOffset) != 987894612) {
                position = next;
            } else if (result != null) {
                return null;
            } else {
                result = ArraysKt.copyOfRange(block, idOffset + 4, next);
                position = next;
            }
        }
        return result;
    }

    /**
     * All three readers are little-endian, matching the ZIP and signing block layouts.
     */
    public static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    public static long readUnsignedInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | ((bytes[offset + 3] & 255) << 24)) & 4294967295L;
    }

    public static long readLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= (bytes[offset + i] & 255L) << (i * 8);
        }
        return value;
    }
}
