/*
 * Send result callback: success string, or failure status, message and optional timestamp.
 */
package app.qoe;

public interface ResultCallback {

  void onSuccess(String code);

  void onFailure(int status, String errorMessage, Long invalidTs);
}
