// Stand-in for RootEncoder's com.pedro.common.ConnectChecker: the connection-failure callback.
package com.pedro.common;

public interface ConnectChecker {
  void onConnectionFailed(String reason);
}
