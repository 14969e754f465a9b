/*
 * Extra-info provider that contributes no fields; build always returns an empty map.
 */
package app.qoe;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class EmptyExtraInfo implements ExtraInfoProvider {
  public static final EmptyExtraInfo INSTANCE = new EmptyExtraInfo();

  @Override
  public Map<String, Object> build() {
    return MapsKt.emptyMap();
  }
}
