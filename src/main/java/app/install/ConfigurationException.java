/*
 * Signals a configuration failure as an SdkException tagged ErrorCategory.CONFIGURATION.
 */
package app.install;

public final class ConfigurationException extends SdkException {
    public ConfigurationException(String message, Exception exc) {
        super(message, exc, false, ErrorCategory.CONFIGURATION);
    }
}
