/*
 * Reports current network type, availability and optional subtype as extra fields from the shared
 * NetworkMonitor.
 */
package app.qoe;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络信息提供者。
 *
 * 输出字段：
 * - networkType（String）
 * - networkAvailable（Boolean）
 * - networkSubtype（String，可选）
 */
public final class NetworkInfoProvider implements ExtraInfoProvider {
  public NetworkInfoProvider(Context ctx) {
    // Each construction attaches the shared monitor using the application context, not the passed
    // context itself.
    NetworkMonitor.INSTANCE.attach(ctx.getApplicationContext());
  }

  @Override
  public Map<String, Object> build() {
    QoeNetworkState s = NetworkMonitor.INSTANCE.current();
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    // Insertion order is kept; networkSubtype is added only when the monitor reports one.
    m.put("networkType", s.getType().name());
    m.put("networkAvailable", s.getAvailable());
    String sub = s.getSubtype();
    if (sub != null) {
      m.put("networkSubtype", sub);
    }
    return m;
  }
}
