package app.install;

import text.StringChecks;
import text.StringUtils;

public abstract class IdentifierValidator {
    /**
     * Returns "" for an acceptable identifier, otherwise a label. Input is trimmed first, so "
     * 000 " gives "zeros".
     */
    public static final String classify(String value) {
        if (value == null) {
            return "null";
        }
        String trimmed = StringUtils.trim(value).toString();
        if (trimmed.length() == 0) {
            return "empty";
        }
        if (StringChecks.equalsIgnoreCase(trimmed, "unknown", true)) {
            return "unknown";
        }
        if (StringChecks.equalsIgnoreCase(trimmed, "9774d56d682e549c", true)) {
            return "magic";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != '0') {
                return "";
            }
        }
        return "zeros";
    }
}
