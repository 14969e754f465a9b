/*
 * Captures a client, its connection parameters, a result callback and a key string so that a
 * DcClient connect call can run later as a no-argument function.
 */
package app.stream;

import com.dc.dcsdk.DcClient;

import kotlin.jvm.functions.Function0;

public final class ClientInvocation implements Function0 {
   public final DcClient managedClient;
   public final ConnectParams embeddedConfig;
   public final ResultCallback pipelineCallback;
   public final String xorKeyHex;

   public ClientInvocation(DcClient managedClient, ConnectParams embeddedConfig, ResultCallback pipelineCallback, String xorKeyHex, AbstractCodec deliveryMarker) {
      this.managedClient = managedClient;
      this.embeddedConfig = embeddedConfig;
      this.pipelineCallback = pipelineCallback;
      this.xorKeyHex = xorKeyHex;
   }

   @Override
   public final Object invoke() {
      // Each invocation issues a fresh connect with the stored values and null as the final
      // argument.
      return DcClient.connect(managedClient, embeddedConfig, pipelineCallback, xorKeyHex, null);
   }
}
