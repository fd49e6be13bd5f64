/*
 * Decides whether a script caller's HTTP request is accepted. accepts returns true at once when
 * session requests are allowed and rejects a null request. It asks for credentials only when the
 * request names a session the container reports as valid. hasCallerCredentials then parses the
 * Basic Authorization header and hands the password test to the supplied predicate, with no state
 * kept between calls.
 */
package org.selveno.community.graphql.provider.dxm.extensions.provisioning;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BiPredicate;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared request guard for script callers. Requests carrying a valid HTTP session are
 * only accepted with matching Basic credentials unless session requests are allowed.
 */
final class ScriptCallerPolicy {

    private static final String AUTHORIZATION = "Authorization";
    /**
     * Lowercase with a trailing space because the header is lowercased before the check, so "Basic
     * " and "BASIC " both match.
     */
    private static final String BASIC_PREFIX = "basic ";

    private ScriptCallerPolicy() {
    }

    static boolean accepts(HttpServletRequest request,
                           String userName,
                           boolean allowSessionRequests,
                           BiPredicate<String, String> passwordCheck) {
        if (allowSessionRequests) {
            return true;
        }
        if (request == null) {
            return false;
        }

        // Requests without a valid requested session are accepted; session-backed
        // requests must also present matching Basic credentials.
        if (request.getRequestedSessionId() != null && request.isRequestedSessionIdValid()) {
            // A missing Authorization header leads to rejection here.
            return hasCallerCredentials(request.getHeader(AUTHORIZATION), userName, passwordCheck);
        }
        return true;
    }

    private static boolean hasCallerCredentials(String authorization,
                                                String userName,
                                                BiPredicate<String, String> passwordCheck) {
        if (authorization == null || userName == null
                || !authorization.toLowerCase(Locale.ROOT).startsWith(BASIC_PREFIX)) {
            return false;
        }

        String credentials;
        try {
            credentials = new String(
                    Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        // A result of -1 (no colon) or 0 (empty user name) is rejected. For example, "alice:pw"
        // splits at 5 into "alice" and "pw". Later colons stay in the password.
        int separator = credentials.indexOf(':');
        if (separator <= 0) {
            return false;
        }

        String requestUser = credentials.substring(0, separator);
        String password = credentials.substring(separator + 1);
        // The exact, case-sensitive user match is checked before the predicate is called.
        return requestUser.equals(userName) && passwordCheck.test(requestUser, password);
    }
}
