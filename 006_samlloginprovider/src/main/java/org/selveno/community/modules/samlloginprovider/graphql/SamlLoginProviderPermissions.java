package org.selveno.community.modules.samlloginprovider.graphql;

import javax.jcr.RepositoryException;

import org.selveno.community.modules.samlloginprovider.WebUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * The {@code siteAdminSamlLoginProvider} check shared by the namespace's queries
 * and mutations.
 */
final class SamlLoginProviderPermissions {

    static final String PERMISSION = "siteAdminSamlLoginProvider";

    private SamlLoginProviderPermissions() {
    }

    /**
     * Rejects a malformed key or a caller lacking {@value #PERMISSION} on the
     * target site — the single check behind both the queries and the mutations
     * of the namespace.
     *
     * <p>The session is the current caller's (never the system one), so an
     * anonymous or under-privileged caller is refused.</p>
     */
    static void checkSiteAdmin(String siteKey) {
        // The key is checked before it is concatenated into a repository path, so a malformed key
        // never reaches the repository.
        if (!WebUtils.isValidSiteKey(siteKey)) {
            throw new IllegalArgumentException("Invalid site key");
        }
        String sitePath = "/sites/" + siteKey;
        try {
            JCRSessionWrapper callerSession = JCRSessionFactory.getInstance().getCurrentUserSession();

            // A site the caller cannot see and a missing permission give the same
            // SecurityException, so the error does not tell them apart.
            if (!(callerSession.nodeExists(sitePath)
                    && callerSession.getNode(sitePath).hasPermission(PERMISSION))) {
                throw new SecurityException("Access denied: " + PERMISSION);
            }
        } catch (RepositoryException e) {
            // Repository failures surface as an internal error, distinct from an access refusal.
            throw new IllegalStateException("Site-level permission check failed", e);
        }
    }
}
