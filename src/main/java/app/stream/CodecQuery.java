package app.stream;

/**
 * Immutable record of codec name, frame size and level; equality compares all four.
 */
public record CodecQuery(String codecName, int width, int height, double level) {
}
