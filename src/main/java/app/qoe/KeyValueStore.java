package app.qoe;

public interface KeyValueStore {
  /**
   * Synchronous save reporting success, and asynchronous save without a result.
   */
  boolean saveInstallIdSync(String value);

  void saveInstallIdAsync(String value);

  String get();
}
