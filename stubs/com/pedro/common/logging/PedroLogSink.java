// Stand-in for the RootEncoder fork's com.pedro.common.logging.PedroLogSink: where PedroLog lines go (level 1 error, 2 warning).
package com.pedro.common.logging;

public interface PedroLogSink {
  void log(int level, String tag, String message, Throwable throwable);
}
