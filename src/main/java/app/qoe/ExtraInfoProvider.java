package app.qoe;

import java.util.Map;

public interface ExtraInfoProvider {
  /**
   * Returns the extra fields to merge into a record.
   */
  Map<String, Object> build();
}
