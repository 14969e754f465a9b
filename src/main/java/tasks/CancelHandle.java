package tasks;

/** Legacy AppInstall result error: a code (-1 retryable, -2, -4 timeout, -7, -8 closed, -12 init) and a message. */
public final class CancelHandle {
    public final int code;
    public final String message;

    public CancelHandle(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The attempt is over and may be made again (-1), so a claim held for it can be released. */
    public boolean isDone() {
        return code == -1;
    }

    public String errorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error(" + code + ", " + message + ")";
    }
}
