package org.selveno.community.menumanager.service.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;

/**
 * The addresses a menu may link to: absolute http or https addresses with a host.
 */
final class UrlPolicy {

    private UrlPolicy() {
    }

    /**
     * The accepted address, trimmed; empty for null, blank or disallowed addresses.
     */
    static Optional<String> check(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return Optional.of(trimmed);
            }
        } catch (URISyntaxException e) {
            // Not an address.
        }
        return Optional.empty();
    }
}
