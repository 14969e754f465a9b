/*
 * Declares a reader that reports whether it accepts a string value and supplies text through read.
 */
package app.stream;

public interface TextReader {
    boolean accepts(String value);

    String read();
}
