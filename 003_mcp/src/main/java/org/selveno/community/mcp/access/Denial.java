package org.selveno.community.mcp.access;

/**
 * Why the whitelist gate refuses an operation: the kind of refusal and the message for the client.
 */
public record Denial(Kind kind, String message) {

    /** The kinds of refusal. */
    public enum Kind {
        PARSE,
        NAMED_SPREAD,
        UNANALYSABLE,
        NEVER_ALLOWED,
        PROTECTED_QUERY,
        MUTATION_NOT_ALLOWED,
        SUBSCRIPTION,
        NOT_WHITELISTED
    }
}
