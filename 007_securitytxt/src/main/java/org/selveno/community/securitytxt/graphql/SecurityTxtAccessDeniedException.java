package org.selveno.community.securitytxt.graphql;

/**
 * Thrown when access to {@code jnt:securitytxt} content is denied.
 */
public class SecurityTxtAccessDeniedException extends RuntimeException {

    /**
     * This is unchecked, so it propagates without being declared in throws clauses.
     */
    public SecurityTxtAccessDeniedException(String message) {
        super(message);
    }
}
