package org.selveno.community.contentgovernance.geo.botrank;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.community.contentgovernance.util.Locales;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * Who may open the citations dashboard, derived from the node itself.
 *
 * <p>Two things gate it, independently of each other. The module switch is a
 * site feature ({@link SiteFeatures}); the settings permission is checked in
 * the current user's session, in the request's locale.
 */
public final class CitationsAccess {

    /** The permission that opens the settings view. */
    public static final String SETTINGS_PERMISSION = "site-admin";

    /** The module switch. */
    static final String FEATURE = "geo.citations";

    private CitationsAccess() {
        // static helpers only
    }

    /** True when the site administrator has switched the citations module on. */
    public static boolean moduleEnabled(String sitePath) {
        return SiteFeatures.isEnabled(sitePath, FEATURE);
    }

    /** What the dashboard needs to draw itself. */
    public static final class Site {
        public final String path;
        public final String key;
        public final boolean moduleEnabled;
        public final boolean mayChangeSettings;
        public final List<String> serverNames;

        Site(String path, String key, boolean moduleEnabled, boolean mayChangeSettings,
                List<String> serverNames) {
            this.path = path;
            this.key = key;
            this.moduleEnabled = moduleEnabled;
            this.mayChangeSettings = mayChangeSettings;
            this.serverNames = serverNames;
        }
    }

    /**
     * The site owning {@code path}, with the caller's rights within it.
     *
     * <p>Emptiness is never asked for here: an empty site is still a site the
     * dashboard must open.
     */
    public static Site siteOf(String path, String language) throws RepositoryException {
        final JCRSessionWrapper session = JCRSessionFactory.getInstance()
                .getCurrentUserSession("default", Locales.of(language));
        // getNode throws PathNotFoundException when the path is absent or not readable in the
        // current user's session, so the caller sees one exception type for both.
        final JCRNodeWrapper node = session.getNode(path);
        final JCRSiteNode site = node.getResolveSite();
        // A node outside any virtual site (a system or template path) is reported the same way as
        // a missing path.
        if (site == null || !site.isNodeType("jnt:virtualsite")) {
            throw new PathNotFoundException("no site");
        }
        // The feature is read on the site's own path, not on the requested node, so any node of
        // the site gives the same answer.
        final boolean moduleEnabled = SiteFeatures.isEnabled(site.getPath(), FEATURE);
        // The main server name comes first and aliases follow; an empty main name is skipped so it
        // never matches a cited host.
        final List<String> serverNames = new ArrayList<>();
        final String serverName = site.getServerName();
        if (serverName != null && !serverName.isEmpty()) {
            serverNames.add(serverName);
        }
        final List<String> aliases = site.getServerNameAliases();
        if (aliases != null) {
            serverNames.addAll(aliases);
        }
        // hasPermission is evaluated on the site node, so the settings right is the one held on
        // the site, not on the requested node.
        return new Site(site.getPath(), site.getSiteKey(), moduleEnabled,
                site.hasPermission(SETTINGS_PERMISSION), serverNames);
    }
}
