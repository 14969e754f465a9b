/*
 * Holds a pair of native frame encryptor and decryptor objects built from the same validated hex
 * key. Their pointers are handed to RTP senders and receivers through the FrameEncryptor and
 * FrameDecryptor interfaces.
 */
package org.webrtc;

/** Frame encryptor and decryptor backed by native objects created from a hex key. */
public class RtcXorFrameCrypto implements FrameEncryptor, FrameDecryptor {

    private static native long nativeCreateEncryptor(String hexKey);
  private static native long nativeCreateDecryptor(String hexKey);

  private long nativeEncryptor;
  private long nativeDecryptor;

  public RtcXorFrameCrypto(String hexKey) {
    if (hexKey == null || hexKey.isEmpty()) {
      throw new IllegalArgumentException("RtcXorFrameCrypto: hexKey must not be null or empty");
    }
    if (hexKey.length() < 2 || hexKey.length() % 2 != 0) {
      throw new IllegalArgumentException("RtcXorFrameCrypto: hexKey must be even-length >= 2, got " + hexKey.length());
    }
    // The whole string must match, so one non-hex character anywhere rejects the key.
    if (!hexKey.matches("[0-9a-fA-F]+")) {
      throw new IllegalArgumentException("RtcXorFrameCrypto: hexKey contains non-hex chars: \"" + hexKey + "\"");
    }

    nativeEncryptor = nativeCreateEncryptor(hexKey);
    nativeDecryptor = nativeCreateDecryptor(hexKey);

    // If only one creation succeeded, that one is released, so a half-built object never keeps a
    // native reference.
    if (nativeEncryptor == 0 || nativeDecryptor == 0) {
      if (nativeEncryptor != 0) {
        JniCommon.nativeReleaseRef(nativeEncryptor);
        nativeEncryptor = 0;
      }
      if (nativeDecryptor != 0) {
        JniCommon.nativeReleaseRef(nativeDecryptor);
        nativeDecryptor = 0;
      }
      throw new IllegalArgumentException("RtcXorFrameCrypto: native creation failed for key: \"" + hexKey + "\"");
    }
  }

  public void attachToSender(RtpSender sender) {
    sender.setFrameEncryptor(this);
  }

  public void attachToReceiver(RtpReceiver receiver) {
    receiver.setFrameDecryptor(this);
  }

  /**
   * Each pointer is zeroed after release, so later calls skip it and both getters below return 0.
   */
  public void dispose() {
    if (nativeEncryptor != 0) {
      JniCommon.nativeReleaseRef(nativeEncryptor);
      nativeEncryptor = 0;
    }
    if (nativeDecryptor != 0) {
      JniCommon.nativeReleaseRef(nativeDecryptor);
      nativeDecryptor = 0;
    }
  }

  @Override
  public long getNativeFrameEncryptor() {
    return nativeEncryptor;
  }

  @Override
  public long getNativeFrameDecryptor() {
    return nativeDecryptor;
  }
}
