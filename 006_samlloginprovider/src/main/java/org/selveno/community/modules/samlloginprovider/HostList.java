package org.selveno.community.modules.samlloginprovider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A site's SAML host list: comma-separated RFC 1123 host names, kept lower-case. Single-label names such as
 * {@code localhost} are hosts too.
 */
public final class HostList {

    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final int MAX_LENGTH = 253;

    private HostList() {
    }

    /**
     * The hosts of a comma-separated text, trimmed, lower-cased and without repeats; empty for empty or blank text.
     * Empty entries are kept, so that {@link #isValid} refuses them.
     */
    public static List<String> parse(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        Set<String> hosts = new LinkedHashSet<>();
        for (String host : text.split(",", -1)) {
            hosts.add(host.trim().toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(hosts);
    }

    /**
     * True when every entry is an RFC 1123 host name; an empty list is valid, null is not.
     */
    public static boolean isValid(List<String> hosts) {
        if (hosts == null) {
            return false;
        }
        for (String host : hosts) {
            if (host == null || host.isEmpty() || host.length() > MAX_LENGTH) {
                return false;
            }
            for (String label : host.split("\\.", -1)) {
                if (!LABEL.matcher(label).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The comma-joined form that {@link #parse} reads back unchanged.
     */
    public static String canonical(List<String> hosts) {
        return String.join(",", hosts);
    }
}
