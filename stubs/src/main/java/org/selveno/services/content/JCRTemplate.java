/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.host.Sessions;
import org.selveno.services.usermanager.SelvenoUser;

/** Runs a callback in a session of its own, logged out afterwards. */
public class JCRTemplate {
    private static final JCRTemplate INSTANCE = new JCRTemplate();

    public static JCRTemplate getInstance() {
        return INSTANCE;
    }

    public <T> T doExecuteWithSystemSession(JCRCallback<T> callback) throws RepositoryException {
        return run(null, "default", null, true, callback);
    }

    public <T> T doExecuteWithSystemSessionAsUser(SelvenoUser user, String workspace, Locale locale, JCRCallback<T> callback)
            throws RepositoryException {
        return run(user, workspace, locale, true, callback);
    }

    /** As that user, with the user's rights. */
    public <T> T doExecute(SelvenoUser user, String workspace, Locale locale, JCRCallback<T> callback) throws RepositoryException {
        return run(user, workspace, locale, false, callback);
    }

    private static <T> T run(SelvenoUser user, String workspace, Locale locale, boolean system, JCRCallback<T> callback)
            throws RepositoryException {
        JCRSessionWrapper session = Sessions.open(user, workspace == null ? "default" : workspace, locale, null, system);
        try {
            return callback.doInJCR(session);
        } finally {
            session.logout();
        }
    }
}
