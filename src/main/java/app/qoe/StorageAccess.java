/*
 * Persists GPU probe attempts, fingerprints and model for later reads.
 */
package app.qoe;

/**
 * 存储访问接口。
 */
public interface StorageAccess {

  String getGpuModel();

  String getGpuProbeFingerprint();

  boolean saveGpuProbeAttempt(String fingerprint, int attempts);
  int getGpuProbeAttempts();
  String getGpuFingerprint();
  void saveGpuInfo(String fingerprint, String model);
}
