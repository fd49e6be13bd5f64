package org.selveno.community.contentgovernance.geo.botrank;

import java.io.IOException;

/**
 * A BotRank call that did not end in an answer. {@link #type} is the problem's
 * {@code type} slug, an {@code http-<status>} fallback, or {@code unreachable}
 * for a call that never got a usable answer; {@link #status} is 0 outside HTTP.
 */
public class BotRankException extends IOException {

    private static final long serialVersionUID = 1L;

    public static final String UNREACHABLE = "unreachable";

    private final String type;
    private final int status;

    public BotRankException(String type, int status, String message) {
        super(message);
        this.type = type;
        this.status = status;
    }

    public String type() {
        return type;
    }

    public int status() {
        return status;
    }

    /** Worth trying again: no answer, or a server-side error. */
    public boolean isTransient() {
        // 4xx answers other than UNREACHABLE are treated as final.
        return UNREACHABLE.equals(type) || status >= 500;
    }
}
