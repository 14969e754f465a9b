/*
 * Extracts and checks host names from URIs or bare authority strings. parseUriHost and
 * parseAuthorityHost each return a trimmed, US-lowercased host or null, with parse errors caught
 * and mapped to null. validateDomain then accepts only names of at most 253 characters with at
 * least two dot-separated labels, each matching the label pattern, and rejects dotted-quad IPv4
 * addresses. normalizeHost chains URI parsing and validation.
 */
package app.stream;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class HostNormalizer {

    public static final HostNormalizer INSTANCE = new HostNormalizer();
    // A single DNS label: lowercase alphanumerics and inner hyphens, at most 63 characters
    public static final Regex HOST_LABEL_PATTERN = new Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    public final String parseUriHost(String str) {
        if (str == null) {
            return null;
        }
        // Blank input is treated as absent and returns null instead of reaching URI parsing.
        if (StringsKt.isBlank(str)) {
            str = null;
        }
        if (str == null) {
            return null;
        }
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            // getHost is null for a URI without a server authority, such as "example.com" with no
            // scheme, so such input ends as null.
            result = new URI(str).getHost();
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        String host = (String) (result instanceof Result.Failure ? null : result);
        if (host == null) {
            return null;
        }
        String trimmed = StringsKt.trim(host).toString();
        if (trimmed == null) {
            return null;
        }
        Locale locale = Locale.US;
        locale.getClass();
        // Locale.US keeps lowercasing independent of the device locale, so a Turkish locale cannot
        // change how "I" is lowered.
        String lowerCase = trimmed.toLowerCase(locale);
        lowerCase.getClass();
        // An empty host maps to null, so callers see either null or a non-empty string.
        if (lowerCase == null || lowerCase.length() <= 0) {
            return null;
        }
        return lowerCase;
    }

    public final String normalizeHost(String str) {
        return validateDomain(parseUriHost(str));
    }

    public final String parseAuthorityHost(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = StringsKt.trim(str).toString();
        if (trimmed == null) {
            return null;
        }
        // Whitespace-only input becomes null.
        String input = trimmed.length() <= 0 ? null : trimmed;
        if (input == null) {
            return null;
        }
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            // Without a scheme, the host is what precedes the first path, query, fragment or port separator
            String beforePath = StringsKt.substringBefore(input, '/', input);
            String beforeQuery = StringsKt.substringBefore(beforePath, '?', beforePath);
            String beforeFragment = StringsKt.substringBefore(beforeQuery, '#', beforeQuery);
            // A scheme sends the whole input to the URI parser; otherwise the string is cut by
            // hand, e.g. "Cdn.Host:8080/live?x#y" becomes "Cdn.Host" and is later lowercased to
            // "cdn.host". Only the URI branch can throw.
            result = StringsKt.contains(input, "://", false) ? new URI(input).getHost() : StringsKt.substringBefore(beforeFragment, ':', beforeFragment);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        String host = (String) (result instanceof Result.Failure ? null : result);
        if (host == null) {
            return null;
        }
        String trimmedHost = StringsKt.trim(host).toString();
        if (trimmedHost == null) {
            return null;
        }
        Locale locale = Locale.US;
        locale.getClass();
        String lowerCase = trimmedHost.toLowerCase(locale);
        lowerCase.getClass();
        if (lowerCase == null || lowerCase.length() <= 0) {
            return null;
        }
        return lowerCase;
    }

    public final String validateDomain(String str) {
        int length;
        if (str == null) {
            return null;
        }
        String trimmed = StringsKt.trim(str).toString();
        if (trimmed == null) {
            return null;
        }
        Locale locale = Locale.US;
        locale.getClass();
        String domain = trimmed.toLowerCase(locale);
        domain.getClass();
        // One trailing dot of a fully qualified name is dropped before measuring; lengths outside
        // 1 to 253 return null.
        if (domain == null || (domain = StringsKt.removeSuffix(domain, ".")) == null || 1 > (length = domain.length()) || length >= 254) {
            return null;
        }
        // Empty labels are kept, e.g. "a..b" gives [a, , b], and the empty label later fails the
        // pattern.
        List labels = StringsKt.split((CharSequence) domain, new char[]{'.'}, false, 0);
        // A single-label name such as "localhost" is rejected.
        if (labels.size() < 2) {
            return null;
        }
        // A dotted-quad IPv4 address is not accepted as a domain
        ipv4Check:
        if (labels.size() == 4) {
            // If all four labels parse as integers from 0 to 255 the loop ends and the name is
            // rejected as a dotted quad; a non-numeric or out-of-range label, as in
            // "1.2.3.example", breaks out to the label checks instead.
            if (!labels.isEmpty()) {
                Iterator it = labels.iterator();
                while (it.hasNext()) {
                    Number octet = StringsKt.toIntOrNull((String) it.next());
                    if (octet == null) {
                        break ipv4Check;
                    }
                    int octetValue = octet.intValue();
                    if (octetValue < 0 || octetValue >= 256) {
                        break ipv4Check;
                    }
                }
            }
            return null;
        }
        Regex labelPattern = HOST_LABEL_PATTERN;
        if (labels.isEmpty()) {
            return domain;
        }
        Iterator it2 = labels.iterator();
        while (it2.hasNext()) {
            // The pattern is anchored, so each label must match whole; a label with an underscore,
            // a leading or trailing hyphen or more than 63 characters rejects the whole name.
            if (!labelPattern.containsMatchIn((CharSequence) it2.next())) {
                return null;
            }
        }
        return domain;
    }
}
