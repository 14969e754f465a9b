package app.qoe;

/**
 * 存储访问接口。
 */
public interface StorageAccess {

  String getRootDir();

  String getTempDir();

  boolean contains(String dirName, int threshold);
  int getVersion();
  String read();
  void write(String path, String data);
}
