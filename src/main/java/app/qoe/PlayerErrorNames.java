/*
 * Maps player callback error codes to fixed names for reporting.
 */
package app.qoe;

/**
 * 播放器错误码名称映射（按回调错误码映射为稳定名称）。
 */
public abstract class PlayerErrorNames {

  /**
   * 将播放器回调错误码映射为稳定名称。
   *
   * @param code 播放器回调错误码
   * @return 名称或 null（未知码）
   */
  public static final String nameOf(int code) {
    // Only the listed codes map; gaps such as 3006, 3008 and 8002, and any other value, return
    // null, so callers must handle unknown codes.
    switch (code) {
      case 3000:
        return "PlayURLEmpty";
      case 3001:
        return "PlayerInitFailed";
      case 3002:
        return "PlaybackFailed";
      case 3003:
        return "PlaybackTimeout";
      case 3004:
        return "OperationCancelled";
      case 3005:
        return "PlaybackConnectFailed";
      case 3007:
        return "RecoveryExhausted";
      case 3009:
        return "UnsupportedMedia";
      case 3010:
        return "MediaIOError";
      case 3011:
        return "PlaybackServerError";
      case 8001:
        return "DecoderInitFailed";
      case 8003:
        return "DecodeFailed";
      default:
        return null;
    }
  }
}
