// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (with the fork's audio processor and mixer factory hooks): initialize takes the options and installs their logger; the factory has no native side.
package org.webrtc;

import android.content.Context;
import java.util.function.LongSupplier;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Loggable injectableLogger;
    final Logging.Severity injectableLoggerSeverity;

    private InitializationOptions(Loggable injectableLogger, Logging.Severity injectableLoggerSeverity) {
      this.injectableLogger = injectableLogger;
      this.injectableLoggerSeverity = injectableLoggerSeverity;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Loggable injectableLogger;
      private Logging.Severity injectableLoggerSeverity;

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
        this.injectableLogger = injectableLogger;
        this.injectableLoggerSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(injectableLogger, injectableLoggerSeverity);
      }
    }
  }

  /**
   * Only installs the logger; WebRTC's initialize also loads the native library and applies the
   * tracer and field-trial options that the builder here drops.
   */
  public static void initialize(InitializationOptions options) {
    if (options.injectableLogger != null) {
      Logging.injectLoggable(options.injectableLogger, options.injectableLoggerSeverity);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public Builder setAudioFrameProcessorFactory(LongSupplier factory) {
      return this;
    }

    public Builder setAudioMixerFactory(LongSupplier factory) {
      return this;
    }

    /**
     * Needs no prior initialize, which WebRTC's builder checks for and throws without.
     */
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }
}
