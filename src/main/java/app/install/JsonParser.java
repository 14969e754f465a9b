/*
 * Parses JSON text by recursive descent over one shared cursor, pos, into LinkedHashMap,
 * ArrayList, String, Long, Double, Boolean or null. parseValue dispatches on the first non-space
 * character to parseObject, parseArray, parseString, expectLiteral or a number scan. Each of these
 * leaves pos just past what it consumed, so the caller continues from there. depth counts the open
 * arrays and objects and caps nesting at 32. parseValue does not check for text after the value it
 * reads, and running off the end raises String.charAt's exception.
 */
package app.install;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class JsonParser {
    /**
     * Index of the next unread character, advanced by every parse method.
     */
    public int pos;
    /**
     * Number of arrays and objects currently open, compared against 32 in parseValue.
     */
    public int depth;
    public final String json;

    public JsonParser(String json) {
        this.json = json;
    }

    /**
     * Expects pos on '[' and returns the elements in order, which may include null; [1, "a"] gives
     * [1L, "a"] with pos after ']'.
     */
    public final ArrayList parseArray() {
        ArrayList arrayList = new ArrayList();
        this.pos++;
        skipWhitespace();
        if (this.json.charAt(this.pos) == ']') {
            this.pos++;
            return arrayList;
        }
        while (true) {
            arrayList.add(parseValue());
            skipWhitespace();
            char ch = this.json.charAt(this.pos);
            if (ch != ',') {
                if (ch == ']') {
                    this.pos++;
                    return arrayList;
                }
                throw new IllegalArgumentException("expected , or ] at " + this.pos);
            }
            // Steps over the comma. A trailing comma, as in [1,], reaches parseValue at ']', and
            // the number scan then fails on empty text.
            this.pos++;
        }
    }

    /**
     * Matches the whole word at pos, case-sensitively, and moves pos past it; "nulL" raises
     * IllegalArgumentException reporting the start index.
     */
    public final void expectLiteral(String str) {
        boolean matches = StringsKt.regionMatches(this.json, this.pos, str, 0, str.length(), false);
        int start = this.pos;
        if (matches) {
            this.pos = str.length() + start;
            return;
        }
        throw new IllegalArgumentException("bad literal at " + start);
    }

    /**
     * Expects pos on '{'. Keys keep insertion order, and a repeated key keeps its first position
     * but takes the last value.
     */
    public final LinkedHashMap parseObject() {
        LinkedHashMap map = new LinkedHashMap();
        this.pos++;
        skipWhitespace();
        if (this.json.charAt(this.pos) == '}') {
            this.pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            String key = parseString();
            skipWhitespace();
            char ch = this.json.charAt(this.pos);
            if (ch == ':') {
                this.pos++;
                map.put(key, parseValue());
            } else {
                throw new IllegalArgumentException("expected : at " + this.pos);
            }
            skipWhitespace();
            char ch2 = this.json.charAt(this.pos);
            if (ch2 != ',') {
                if (ch2 == '}') {
                    this.pos++;
                    return map;
                }
                throw new IllegalArgumentException("expected , or } at " + this.pos);
            }
            this.pos++;
        }
    }

    /**
     * Expects pos on the opening quote, returns the unescaped text and leaves pos after the
     * closing quote; an unterminated string fails in charAt.
     */
    public final String parseString() {
        int start = this.pos;
        if (this.json.charAt(this.pos) == '"') {
            this.pos++;
            StringBuilder sb = new StringBuilder();
            while (this.json.charAt(this.pos) != '"') {
                char currentChar = this.json.charAt(this.pos);
                if (currentChar == '\\') {
                    this.pos++;
                    char escapeChar = this.json.charAt(this.pos);
                    switch (escapeChar) {
                        case '"':
                            sb.append('"');
                            break;
                        case '/':
                            sb.append('/');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            sb.append((char) Integer.parseInt(this.json.substring(this.pos + 1, this.pos + 5), CharsKt.checkRadix(16)));
                            this.pos += 4;
                            break;
                        default:
                            throw new IllegalArgumentException("bad escape at " + this.pos);
                    }
                } else {
                    sb.append(currentChar);
                }
                this.pos++;
            }
            this.pos++;
            return sb.toString();
        }
        throw new IllegalArgumentException("expected string at " + start);
    }

    /**
     * Numbers come back as Long unless they contain '.', 'e' or 'E': -12 gives -12L and 1.5e3
     * gives 1500.0.
     */
    public final Serializable parseValue() {
        skipWhitespace();
        char ch = this.json.charAt(this.pos);
        switch (ch) {
            case '"':
                return parseString();
            case '[':
                // depth rises before the check, so the 33rd nested bracket fails; finally restores
                // it when the child returns or throws.
                if (++this.depth <= 32) {
                    try {
                        return parseArray();
                    } finally {
                        this.depth--;
                    }
                }
                throw new IllegalArgumentException("nesting too deep at " + this.pos);
            case 'f':
                expectLiteral("false");
                return Boolean.FALSE;
            case 'n':
                expectLiteral("null");
                return null;
            case 't':
                expectLiteral("true");
                return Boolean.TRUE;
            case '{':
                if (++this.depth <= 32) {
                    try {
                        return parseObject();
                    } finally {
                        this.depth--;
                    }
                }
                throw new IllegalArgumentException("nesting too deep at " + this.pos);
            default:
                // Collects digits and - + . e E in any order; Long or Double parsing rejects
                // malformed runs, and an empty run fails as an empty number.
                int start = this.pos;
                while (this.pos < this.json.length()
                        && (Character.isDigit(this.json.charAt(this.pos))
                        || StringsKt.contains("-+.eE", this.json.charAt(this.pos), false))) {
                    this.pos++;
                }
                String substring = this.json.substring(start, this.pos);
                for (int i = 0; i < substring.length(); i++) {
                    char charToCheck = substring.charAt(i);
                    if (charToCheck == '.' || charToCheck == 'e' || charToCheck == 'E') {
                        return Double.parseDouble(substring);
                    }
                }
                return Long.parseLong(substring);
        }
    }

    /**
     * Uses Kotlin's isWhitespace, which accepts more than the four JSON space characters, and
     * stops at the end of the text.
     */
    public final void skipWhitespace() {
        while (this.pos < this.json.length() && CharsKt.isWhitespace(this.json.charAt(this.pos))) {
            this.pos++;
        }
    }
}
