/*
 * Sorts an identifier into a category label and returns the empty string when the trimmed value
 * matches none of the cases.
 */
package app.install;

import kotlin.text.StringsKt;

public abstract class IdentifierValidator {
    public static final String classify(String value) {
        if (value == null) {
            return "null";
        }
        // The checks run on the trimmed text, so "  UNKNOWN " gives "unknown" and " 000 " gives
        // "zeros".
        String trimmed = StringsKt.trim((CharSequence) value).toString();
        if (trimmed.length() == 0) {
            return "empty";
        }
        if (StringsKt.equals(trimmed, "unknown", true)) {
            return "unknown";
        }
        if (StringsKt.equals(trimmed, "9774d56d682e549c", true)) {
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
