/*
 * Builds the fixed error report for a local preflight failure caused by an invalid XOR key: code
 * 1002, not recoverable, fatal, classified as SDK configuration validation, and tagged with the
 * caller's protocol.
 */
package app.stream;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class PreflightErrors {
   public static final Map buildPreflightError(String protocol) {
      Pair protocolEntry = TuplesKt.to("protocol", protocol);
      Pair errorCodeEntry = TuplesKt.to("error_code", "1002");
      Pair phaseEntry = TuplesKt.to("phase", "LOCAL_PREFLIGHT");
      Pair recoverableEntry = TuplesKt.to("recoverable", Boolean.FALSE);
      Pair sourceEntry = TuplesKt.to("classification_source", "SDK_CONFIGURATION_VALIDATION");
      Pair detailEntry = TuplesKt.to("transport_detail_code", "INVALID_XOR_KEY");
      Pair fatalEntry = TuplesKt.to("fatal", Boolean.TRUE);
      // Kotlin's mapOf keeps this entry order when the map is iterated.
      return MapsKt.mapOf(new Pair[]{protocolEntry, errorCodeEntry, phaseEntry, recoverableEntry, sourceEntry, detailEntry, fatalEntry});
   }
}
