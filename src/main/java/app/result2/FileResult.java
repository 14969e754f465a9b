/*
 * Result of a file operation, converted to a string-keyed map for callers expecting map data.
 */
package app.result2;

import java.util.HashMap;

public final class FileResult {
    public boolean success;
    public String filePath;
    public String errorMessage;

    public FileResult(boolean success, String filePath, String errorMessage) {
        this.success = success;
        this.filePath = filePath;
        this.errorMessage = errorMessage;
    }

    public final HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        // success is boxed to Boolean; null path or message is stored as a null value.
        map.put("isSuccess", success);
        map.put("filePath", filePath);
        map.put("errorMessage", errorMessage);
        return map;
    }
}
