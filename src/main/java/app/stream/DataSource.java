/*
 * Contract for writing, checking and reading back a single persisted log record.
 */
package app.stream;

public interface DataSource {
    boolean write(LogPersistRecord record);
    boolean exists();
    LogPersistRecord read();
}
