package app.stream;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ub.d0_2;

import va.i_2;

public final class HostNormalizer {

    public static final HostNormalizer INSTANCE = new HostNormalizer();
    // A single DNS label: lowercase alphanumerics and inner hyphens, at most 63 characters
    public static final ub.n_2 HOST_LABEL_PATTERN = new ub.n_2("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    /**
     * Returns the lowercased host, or null for null input, a string that fails URI parsing, or a
     * URI with no host.
     */
    public final String parseUriHost(String str) {
        if (str == null) {
            return null;
        }
        if (d0_2.d0(str)) {
            str = null;
        }
        if (str == null) {
            return null;
        }
        Object result;
        try {
            i_2.a_2 companion = i_2.b;
            result = i_2.b(new URI(str).getHost());
        } catch (Throwable th) {
            i_2.a_2 companion2 = i_2.b;
            result = i_2.b(va.j_2.a(th));
        }
        String host = (String) (i_2.f(result) ? null : result);
        if (host == null) {
            return null;
        }
        String trimmed = d0_2.a1(host).toString();
        if (trimmed == null) {
            return null;
        }
        // Locale.US keeps lowercasing independent of the device locale; under a Turkish locale,
        // for example, 'I' would otherwise become a dotless i.
        Locale locale = Locale.US;
        locale.getClass();
        String lowerCase = trimmed.toLowerCase(locale);
        lowerCase.getClass();
        if (lowerCase == null || lowerCase.length() <= 0) {
            return null;
        }
        return lowerCase;
    }

    /**
     * Returns null unless the parsed host also passes validateDomain.
     */
    public final String normalizeHost(String str) {
        return validateDomain(parseUriHost(str));
    }

    /**
     * Also accepts input without a scheme; only strings containing "://" go through URI parsing.
     */
    public final String parseAuthorityHost(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = d0_2.a1(str).toString();
        if (trimmed == null) {
            return null;
        }
        String input = trimmed.length() <= 0 ? null : trimmed;
        if (input == null) {
            return null;
        }
        Object result;
        try {
            i_2.a_2 companion = i_2.b;
            // Without a scheme, the host is what precedes the first path, query, fragment or port separator
            result = i_2.b(d0_2.O(input, "://", false, 2, null) ? new URI(input).getHost() : d0_2.T0(d0_2.T0(d0_2.T0(d0_2.T0(input, '/', (String) null, 2, (Object) null), '?', (String) null, 2, (Object) null), '#', (String) null, 2, (Object) null), ':', (String) null, 2, (Object) null));
        } catch (Throwable th) {
            i_2.a_2 companion2 = i_2.b;
            result = i_2.b(va.j_2.a(th));
        }
        String host = (String) (i_2.f(result) ? null : result);
        if (host == null) {
            return null;
        }
        String trimmedHost = d0_2.a1(host).toString();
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
        String trimmed = d0_2.a1(str).toString();
        if (trimmed == null) {
            return null;
        }
        Locale locale = Locale.US;
        locale.getClass();
        String domain = trimmed.toLowerCase(locale);
        domain.getClass();
        // The checked domain must be 1 to 253 characters long.
        if (domain == null || (domain = d0_2.x0(domain, ".")) == null || 1 > (length = domain.length()) || length >= 254) {
            return null;
        }
        List labels = d0_2.C0((CharSequence) domain, new char[]{'.'}, false, 0, 6, (Object) null);
        // Fewer than two labels is rejected.
        if (labels.size() < 2) {
            return null;
        }
        // A dotted-quad IPv4 address is not accepted as a domain
        ipv4Check:
        if (labels.size() == 4) {
            if (!labels.isEmpty()) {
                Iterator it = labels.iterator();
                while (it.hasNext()) {
                    Number octet = ub.z_2.o((String) it.next());
                    if (octet == null) {
                        break ipv4Check;
                    }
                    int octetValue = octet.intValue();
                    if (octetValue < 0 || octetValue >= 256) {
                        break ipv4Check;
                    }
                }
            }
            // Reached only when all four labels give a number from 0 to 255. Any other label
            // breaks out to the pattern check below.
            return null;
        }
        ub.n_2 labelPattern = HOST_LABEL_PATTERN;
        if (labels.isEmpty()) {
            return domain;
        }
        Iterator it2 = labels.iterator();
        while (it2.hasNext()) {
            // Every label must match; a single failing label rejects the whole domain.
            if (!labelPattern.h((CharSequence) it2.next())) {
                return null;
            }
        }
        return domain;
    }
}
