package org.selveno.community.modules.samlloginprovider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Web/format helpers shared across the module.
 */
public final class WebUtils {

    /** A Selveno site key: letters/digits first, then letters, digits, underscore or hyphen. */
    private static final Pattern SITE_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]*$");

    private WebUtils() {
    }

    /** Validates a site key. */
    public static boolean isValidSiteKey(String siteKey) {
        // "my-site_2" passes; "", "-x" and "_x" do not.
        return siteKey != null && SITE_KEY_PATTERN.matcher(siteKey).matches();
    }

    /** URL-encodes a single parameter value as UTF-8. */
    public static String urlEncode(String value) {
        // Form encoding: a space becomes "+" and "/" becomes "%2F"; a null value throws
        // NullPointerException.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
