package app.qoe;

import java.util.Map;

public final class EmptyExtraInfo implements ExtraInfoProvider {
  /**
   * Shared instance that contributes no extra fields.
   */
  public static final EmptyExtraInfo INSTANCE = new EmptyExtraInfo();

  @Override
  public Map<String, Object> build() {
    return wa.m0.h();
  }
}
