package app.qoe;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Picks a connection type from four flags and holds a fixed list of known field names.
 */
public abstract class NetworkTypeResolver {

  public static final List<String> KNOWN_FIELD_NAMES =
      CollectionsKt.listOf(new String[] {
          "zeroPct",
          "leak50",
          "leak90",
          "leakN",
          "leakCap50",
          "leakCap90",
          "aOutLeak50",
          "aOutLeak90",
          "nearIdle50",
          "nearAct",
          "echoPlayoutDb",
          "echoSendDb",
          "echoFarActiveMs"});

  /**
   * Earlier flags win: cap gives VPN even if the others are true, then direction, udp, event; all
   * false gives UNKNOWN.
   */
  public static final ConnectionType resolve(boolean cap, boolean direction, boolean udp, boolean event) {
    if (cap) return ConnectionType.VPN;
    if (direction) return ConnectionType.WIFI;
    if (udp) return ConnectionType.CELLULAR;
    if (event) return ConnectionType.ETHERNET;
    return ConnectionType.UNKNOWN;
  }
}
