/*
 * Pairs a log switch state with a file count as an immutable value whose equality and hash cover
 * both fields.
 */
package app.stream;

public final class LogReceipt {
    public final int getFiles() {
        return this.files;
    }

    public final LogSwitch getState() {
        return this.state;
    }
    public final LogSwitch state;
    public final int files;

    public LogReceipt(LogSwitch state, int files) {
        this.state = state;
        this.files = files;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogReceipt)) {
            return false;
        }
        LogReceipt that = (LogReceipt) other;
        // state is compared by identity with ==, not with equals.
        return this.state == that.state && this.files == that.files;
    }

    @Override
    public int hashCode() {
        // Requires a non-null state, whose hash is combined with the file count using multiplier
        // 31.
        return state.hashCode() * 31 + Integer.hashCode(files);
    }

    @Override
    public String toString() {
        return "LogReceipt(state=" + state + ", files=" + files + ")";
    }
}
