package app.stream;

import java.util.Map;

import va.h_2;
import va.n_2;
import wa.m0;

public abstract class PreflightErrors {
   /**
    * Builds a fixed, fatal and non-recoverable error map for an invalid XOR key; only protocol
    * varies.
    */
   public static final Map buildPreflightError(String protocol) {
      h_2 protocolEntry = n_2.a("protocol", protocol);
      // String form of the 1002 code XorKeyParser reports.
      h_2 errorCodeEntry = n_2.a("error_code", "1002");
      h_2 phaseEntry = n_2.a("phase", "LOCAL_PREFLIGHT");
      h_2 recoverableEntry = n_2.a("recoverable", Boolean.FALSE);
      h_2 sourceEntry = n_2.a("classification_source", "SDK_CONFIGURATION_VALIDATION");
      h_2 detailEntry = n_2.a("transport_detail_code", "INVALID_XOR_KEY");
      h_2 fatalEntry = n_2.a("fatal", Boolean.TRUE);
      return m0.l(new h_2[]{protocolEntry, errorCodeEntry, phaseEntry, recoverableEntry, sourceEntry, detailEntry, fatalEntry});
   }
}
