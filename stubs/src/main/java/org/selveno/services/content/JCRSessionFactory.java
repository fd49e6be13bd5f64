/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.host.Sessions;
import org.selveno.services.usermanager.SelvenoUser;

/** Sessions of the current user (one per thread, workspace and locale, closed at the end of the request). */
public class JCRSessionFactory {
    private static final JCRSessionFactory INSTANCE = new JCRSessionFactory();
    private final ThreadLocal<SelvenoUser> currentUser = new ThreadLocal<>();
    private final ThreadLocal<Map<String, JCRSessionWrapper>> sessions = ThreadLocal.withInitial(HashMap::new);

    public static JCRSessionFactory getInstance() {
        return INSTANCE;
    }

    public SelvenoUser getCurrentUser() {
        return currentUser.get();
    }

    public void setCurrentUser(SelvenoUser user) {
        currentUser.set(user);
    }

    public JCRSessionWrapper getCurrentUserSession() throws RepositoryException {
        return getCurrentUserSession("default", null, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace) throws RepositoryException {
        return getCurrentUserSession(workspace, null, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale) throws RepositoryException {
        return getCurrentUserSession(workspace, locale, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale, Locale fallbackLocale) throws RepositoryException {
        SelvenoUser user = getCurrentUser();
        String key = (user == null ? "guest" : user.getUsername()) + "|" + workspace + "|" + locale + "|" + fallbackLocale;
        JCRSessionWrapper session = sessions.get().get(key);
        if (session == null || !session.isLive()) {
            session = Sessions.open(user, workspace == null ? "default" : workspace, locale, fallbackLocale, false);
            sessions.get().put(key, session);
        }
        return session;
    }

    /** Logs out the sessions this thread opened. */
    public void closeAllSessions() {
        sessions.get().values().forEach(JCRSessionWrapper::logout);
        sessions.get().clear();
    }
}
