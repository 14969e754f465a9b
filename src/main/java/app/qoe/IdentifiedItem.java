package app.qoe;

/**
 * 带标识与名称的条目接口。
 */
public interface IdentifiedItem {
  /**
   * User id and session id bridged onto the current client.
   */
  String getUserId();
  String getSessionId();

}
