/*
 * Produces a stable SHA-256 hex digest of a QoE record: hash writes a protocol tag, then
 * length-prefixed fields in fixed order with a 4-byte big-endian seq, and writeField encodes each
 * string.
 */
package app.qoe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * QoE 记录哈希器。
 *
 * 哈希协议版本：
 * - v2：使用 UTF-8 长度前缀 + 大端 32 位 seq 编码，固定字段顺序。
 */
public final class RecordHasher {

  public static final RecordHasher INSTANCE = new RecordHasher();


  public static final byte[] PROTOCOL_TAG = "qoe-record-v2".getBytes(StandardCharsets.UTF_8);

  /**
   * 基于固定协议字段生成稳定 hash。
   *
   * 使用长度前缀避免字符串拼接歧义，并强制 UTF-8 + NFC，
   * seq 使用 UInt32 大端编码。
   *
   * @param sessionId 应用会话 ID
   * @param type 类型
   * @param eventKey 事件键名
   * @param sessionState 会话状态（可为空）
   * @param seq 会话内事件序号
   * @param isoTs ISO 时间字符串（写入前转小写）
   */
  public final String hash(
      String sessionId,
      String type,
      String eventKey,
      String sessionState,
      long seq,
      String isoTs) throws IOException, NoSuchAlgorithmException {
    // seq must fit UInt32 (0..4294967295); otherwise IllegalArgumentException is thrown.
    if (!(seq >= 0L && seq < 0x1_0000_0000L)) {
      throw new IllegalArgumentException("seq out of UInt32 range");
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    buffer.write(PROTOCOL_TAG, 0, PROTOCOL_TAG.length);

    writeField(buffer, sessionId);
    writeField(buffer, type);
    writeField(buffer, eventKey);
    writeField(buffer, sessionState);

    // The int cast keeps the low 32 bits, so values above Integer.MAX_VALUE still encode as
    // unsigned big-endian; seq 1 gives 00 00 00 01.
    byte[] seqBytes = ByteBuffer.allocate(4).putInt((int) seq).array();
    buffer.write(seqBytes, 0, seqBytes.length);

    // isoTs must be non-null, since toLowerCase on null throws; the root locale keeps the result
    // independent of device locale.
    String isoLower = isoTs.toLowerCase(Locale.ROOT);
    writeField(buffer, isoLower);

    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] digestBytes = digest.digest(buffer.toByteArray());
    StringBuilder buffer2 = new StringBuilder(digestBytes.length * 2);
    for (byte b : digestBytes) {
      buffer2.append(hexChar(b));
    }
    return buffer2.toString();
  }

  public final void writeField(ByteArrayOutputStream buffer, String value) throws IOException {
    // Null writes a single 0 marker; a present value writes marker 1, a 4-byte big-endian byte
    // length, then the bytes, so a 3-byte value adds 8 bytes.
    if (value == null) {
      buffer.write(0);
      return;
    }
    buffer.write(1);
    // NFC makes composed and decomposed forms of the same text hash identically.
    String normalized = Normalizer.normalize(value, Normalizer.Form.NFC);
    byte[] bytes = normalized.getBytes(StandardCharsets.UTF_8);
    byte[] lengthBytes = ByteBuffer.allocate(4).putInt(bytes.length).array();
    buffer.write(lengthBytes, 0, lengthBytes.length);
    buffer.write(bytes, 0, bytes.length);
  }

  private CharSequence hexChar(byte b) {
      // Prints each byte as two unsigned hex digits, so the 32-byte digest becomes 64 characters.
      return (CharSequence) String.format("%02x", (Object) b);
  }
}
