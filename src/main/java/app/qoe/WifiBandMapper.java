package app.qoe;

/**
 * Wi-Fi 频段映射工具。
 *
 * 职责：
 * - 将频率（MHz）映射为频段名称
 */
public abstract class WifiBandMapper {

  /**
   * 将频率（MHz）映射为 Wi-Fi 频段字符串。
   *
   * @param khz 频率（MHz）
   * @return WIFI_2G4 / WIFI_5G / WIFI_6G 或 null
   */
  public static final String bandFor(int khz) {
    if (2400 <= khz && khz < 2501) return "WIFI_2G4";
    if (4900 <= khz && khz < 5925) return "WIFI_5G";
    if (5925 <= khz && khz < 7126) return "WIFI_6G";
    return null;
  }
}
