package org.selveno.community.contentgovernance.geo.botrank;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keys a cited URL so it can meet the pages Selveno publishes.
 *
 * <p>Citation data is keyed by URL, not by page. Joining the two means
 * normalising both sides the same way.
 *
 * <p>Only the listed tracking parameters are stripped. Anything else that
 * alters the body is content and must keep a page apart from its neighbour.
 */
public final class CitedUrls {

    /** Parameters that label how a visitor arrived, never what they came for. */
    static final Set<String> TRACKING = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term",
            "utm_support", "utm_id", "mtm_source", "mtm_medium", "mtm_campaign",
            "at_campaign", "at_medium", "at_channel", "at_identifier", "at_custom1",
            "at_custom2", "fbclid", "msockid", "msclkid", "ved", "usg", "sa", "opi",
            "ssr", "sst", "ssq", "ssn", "ssc", "ssm", "ssa", "ssp", "sso", "ssb",
            "ssx", "ssi", "ssk", "srsltid", "gclid", "__hssc", "__hstc", "__hsfp",
            "hsLang", "hs_amp", "hsCtaTracking", "adw", "adp", "cmp", "campaign_ID",
            "cplid", "adgrp", "hsa_src", "hsa_tgt", "hsa_cam", "hsa_grp", "hsa_kw",
            "hsa_ad", "hsa_acc", "hsa_mt", "hsa_ver", "hsa_net"
    )));

    private CitedUrls() {
        // static helpers only
    }

    /** The comparison key, or null for a URL that is not HTTP(S). */
    public static String key(String url) {
        final URI uri = parse(url);
        if (uri == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder();
        out.append(uri.getScheme().toLowerCase(Locale.ROOT)).append("://").append(host(uri));
        // getPort is -1 when absent; an explicit default port is kept, so ":443" and no port give
        // different keys.
        if (uri.getPort() > 0) {
            out.append(':').append(uri.getPort());
        }
        out.append(path(uri));
        // Kept parameters stay in their original order and raw encoding; only tracking names are
        // removed, compared case-sensitively.
        final String query = query(uri.getRawQuery());
        if (!query.isEmpty()) {
            out.append('?').append(query);
        }
        return out.toString();
    }

    /** The host a URL points at, folded the way it is compared. */
    public static String host(String url) {
        final URI uri = parse(url);
        return uri == null ? null : host(uri);
    }

    /**
     * The URL's raw path and query without tracking parameters, trailing slashes
     * removed, or null for a URL that is not HTTP(S).
     */
    public static String pathKey(String url) {
        final URI uri = parse(url);
        if (uri == null) {
            return null;
        }
        final String query = query(uri.getRawQuery());
        // No scheme or host, so the key can be matched against site-relative paths such as vanity
        // URLs.
        return query.isEmpty() ? path(uri) : path(uri) + "?" + query;
    }

    /** True when the folded host is one of the given hosts, aliases included. */
    public static boolean onHosts(String host, List<String> hosts) {
        if (host == null) {
            return false;
        }
        for (String h : hosts) {
            // Each configured host is folded before comparison, while the given host is expected
            // to be folded already.
            if (host.equals(foldHost(h))) {
                return true;
            }
        }
        return false;
    }

    /** Host without scheme, path, port or a leading "www.", lower-cased. */
    public static String foldHost(String value) {
        if (value == null) {
            return "";
        }
        String h = value.trim().toLowerCase(Locale.ROOT);
        final int scheme = h.indexOf("://");
        if (scheme >= 0) {
            h = h.substring(scheme + 3);
        }
        final int cut = firstOf(h, '/', ':', '?', '#');
        if (cut >= 0) {
            h = h.substring(0, cut);
        }
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    private static URI parse(String url) {
        if (url == null) {
            return null;
        }
        try {
            // Any parse failure, including an illegal character, yields null rather than an
            // exception.
            final URI uri = new URI(url.trim());
            final String scheme = uri.getScheme();
            // A relative URL or an opaque one such as "mailto:" has no host and is rejected.
            if (scheme == null || uri.getHost() == null) {
                return null;
            }
            final String s = scheme.toLowerCase(Locale.ROOT);
            return "http".equals(s) || "https".equals(s) ? uri : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String host(URI uri) {
        return foldHost(uri.getHost());
    }

    private static String path(URI uri) {
        String p = uri.getRawPath();
        if (p == null || p.isEmpty()) {
            return "/";
        }
        // A path of "/" is kept; "/a//" becomes "/a".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String query(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        final List<String> kept = new ArrayList<>();
        for (String pair : raw.split("&")) {
            // Empty pairs from "&&" or a trailing "&" are dropped.
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            // A pair without '=' is a bare name and is tested as such.
            final String name = eq < 0 ? pair : pair.substring(0, eq);
            if (!TRACKING.contains(name)) {
                kept.add(pair);
            }
        }
        return String.join("&", kept);
    }

    private static int firstOf(String s, char... chars) {
        int best = -1;
        for (char c : chars) {
            final int i = s.indexOf(c);
            if (i >= 0 && (best < 0 || i < best)) {
                best = i;
            }
        }
        return best;
    }
}
