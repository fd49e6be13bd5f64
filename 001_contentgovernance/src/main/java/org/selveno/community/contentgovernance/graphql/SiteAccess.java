package org.selveno.community.contentgovernance.graphql;

import java.util.regex.Pattern;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/**
 * Resolves a site from its key for the schema of the module. Reads go through the editor's own
 * session, so the user's ACLs apply; the mutations take the same path and rely on the
 * {@code site-admin} permission to decide whether the caller may write.
 */
final class SiteAccess {

    static final String DENIED = "Permission denied";

    /** A site key: the check guards the path built from it against anything but a site name. */
    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    private SiteAccess() {
    }

    /** The site of the key, through the current editor's session, or the request fails. */
    static JCRSiteNode site(String siteKey) {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        // Guests and anonymous calls are refused the same way as a bad key, with one message for
        // all.
        if (user == null || SelvenoUserManagerService.isGuest(user)
                || siteKey == null || !SITE_KEY.matcher(siteKey).matches()) {
            throw new DataFetchingException(DENIED);
        }
        try {
            // The current user's session, so a site hidden by ACLs raises PathNotFoundException
            // rather than being returned.
            JCRNodeWrapper node = JCRSessionFactory.getInstance().getCurrentUserSession("default")
                    .getNode("/sites/" + siteKey);
            // A node at that path that is not a site falls through to the denial below.
            if (node instanceof JCRSiteNode site) {
                return site;
            }
        } catch (PathNotFoundException e) {
            // a missing or unreadable site is answered like a denied one
        } catch (RepositoryException e) {
            // Other repository errors are reported apart from denial, since they are not an access
            // answer.
            throw new DataFetchingException("The site could not be read");
        }
        throw new DataFetchingException(DENIED);
    }
}
