/*
 * Callback receiving a parsed upload response.
 */
package app.qoe;

public interface ReportListener {
  void onResponse(QoeUploadResponse resp);
}
