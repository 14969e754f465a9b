/*
 * SdkException in the SERVER_PERMANENT category, with no cause and the flag false.
 */
package app.install;

public final class ServerError extends SdkException {

    public ServerError(String message) {
        super(message, null, false, ErrorCategory.SERVER_PERMANENT);
    }

}
