/*
 * Builds a player error whose numeric code is always resolved in the playback scene.
 */
package app.stream;

public abstract class ExceptionFactory {
    public static DCLiveError create$default(String str, String str2, Throwable th, int i, Object obj) {
        // Bit 4 of the mask marks the third argument as omitted, so cause defaults to null.
        if ((i & 4) != 0) {
            th = null;
        }
        return create(str, str2, th);
    }

    public static final DCLiveError create(String code, String message, Throwable cause) {
        code.getClass();
        message.getClass();
        return new DCLiveError(code, message, cause, ErrorCodes.instance.toErrorCode(code, ErrorScene.PLAYBACK));
    }
}
