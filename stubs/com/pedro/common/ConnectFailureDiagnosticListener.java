// Stand-in for the RootEncoder fork's com.pedro.common.ConnectFailureDiagnosticListener: the failure callback that also takes the diagnostic.
package com.pedro.common;

public interface ConnectFailureDiagnosticListener {
  void onConnectionFailed(String reason, ConnectFailureDiagnostic diagnostic);
}
