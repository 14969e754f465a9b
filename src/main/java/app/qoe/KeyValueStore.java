package app.qoe;

public interface KeyValueStore {
  /**
   * Key presence check and removal.
   */
  boolean contains(String key);

  void remove(String key);

  String get();
}
