/*
 * Turns a response string into a QoeUploadResponse.
 */
package app.qoe;

/**
 * 响应解析器。
 */
public interface Parser {

  QoeUploadResponse parse(String code);
}
