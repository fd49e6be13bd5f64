package org.selveno.community.mcp;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * Sanitises values that are about to be written to the log. Each value is kept on a single line, so a newline or
 * control character in it cannot fake additional log entries.
 */
public final class LogSupport {

    /** Upper bound on a single value quoted into a log line, so a runaway message cannot flood the log. */
    private static final int MAX_LOGGED_CHARS = 200;

    private static final String UNKNOWN_USER = "unknown";

    private LogSupport() {
    }

    /**
     * Replaces runs of control characters (including CR/LF/TAB) and line/paragraph separators with single spaces,
     * trims the result and truncates overly long values.
     */
    public static String clean(String value) {
        if (value == null) {
            return "null";
        }
        // A run such as "a\r\n\tb" collapses to one space, giving "a b"; strip() then drops any
        // space left at either end.
        String sanitised = value.replaceAll("[\\p{Cntrl}\\u2028\\u2029]+", " ").strip();
        // A 250-character value logs as its first 200 characters plus "...", so output never
        // exceeds 203 characters.
        return sanitised.length() > MAX_LOGGED_CHARS ? sanitised.substring(0, MAX_LOGGED_CHARS) + "..." : sanitised;
    }

    /**
     * Returns the sanitised username of the current user from {@code JCRSessionFactory}, or "unknown" when there is
     * no current user or it cannot be determined.
     */
    public static String actingUser() {
        try {
            SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
            return (user != null) ? clean(user.getUsername()) : UNKNOWN_USER;
        } catch (RuntimeException ex) {
            return UNKNOWN_USER;
        }
    }
}
