/*
 * Closeable reader that fills a caller-supplied long array and returns a boolean.
 */
package app.core;

public interface DecodeEvidenceReader extends AutoCloseable {
    boolean readDecodeEvidence(long[] out);
}
