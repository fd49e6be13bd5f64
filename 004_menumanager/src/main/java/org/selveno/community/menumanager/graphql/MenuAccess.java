/*
 * Validates inputs and rights before the resolvers read content. site and menu first refuse a
 * missing or guest user, then match their input against a strict pattern, and then read the node
 * in the caller's default workspace. Every failure, repository errors included, ends in the same
 * Permission denied, so a missing site or menu looks like a forbidden one.
 */
package org.selveno.community.menumanager.graphql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.service.spi.MenuStore;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** The checks shared by the queries and the mutations. */
final class MenuAccess {

    /** The message of every refusal. */
    static final String DENIED = "Permission denied";

    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens, so the key adds no slash or dot to
     * the /sites/ path.
     */
    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    /**
     * Group 1 is the site key, and the last segment is one name without slashes that is not . or
     * ..: /sites/acme/menus/main matches with acme, and /sites/acme/menus/main/x does not.
     */
    private static final Pattern MENU_PATH =
            Pattern.compile("^/sites/([A-Za-z0-9_-]{1,64})/menus/(?!\\.{1,2}$)[^/]{1,255}$");
    /**
     * Allows two or three lowercase letters plus optional underscore-led parts of 2 to 8 letters
     * or digits: en and fr_CA pass, while EN and en-US fail.
     */
    private static final Pattern LANGUAGE =
            Pattern.compile("^[a-z]{2,3}(_[A-Za-z0-9]{2,8})*$");

    private MenuAccess() {}

    /** The site, read through the caller's default session, if the caller holds manageMenus on it. */
    static JCRSiteNode site(String siteKey) {
        signedIn();
        if (siteKey == null || !SITE_KEY.matcher(siteKey).matches()) {
            throw new DataFetchingException(DENIED);
        }
        try {
            JCRNodeWrapper node =
                    JCRSessionFactory.getInstance()
                            .getCurrentUserSession("default")
                            .getNode("/sites/" + siteKey);
            // A node that is not a site, or a site lacking MenuStore.PERMISSION, falls through to
            // the refusal.
            if (node instanceof JCRSiteNode site && site.hasPermission(MenuStore.PERMISSION)) {
                return site;
            }
        } catch (RepositoryException e) {
            // Missing or unreadable: the same refusal.
        }
        throw new DataFetchingException(DENIED);
    }

    /** A menu of a permitted site; the path is trusted on neither the format nor the site. */
    static JCRNodeWrapper menu(String menuPath) {
        signedIn();
        Matcher matcher = menuPath == null ? null : MENU_PATH.matcher(menuPath);
        if (matcher != null && matcher.matches()) {
            // Applies the site check, with its permission rule, to the key taken from the path
            // before the menu is read.
            site(matcher.group(1));
            try {
                JCRNodeWrapper node =
                        JCRSessionFactory.getInstance()
                                .getCurrentUserSession("default")
                                .getNode(menuPath);
                // Any other node type at a valid menu path is refused.
                if (node.isNodeType("mnu:menu")) {
                    return node;
                }
            } catch (RepositoryException e) {
                // Missing or unreadable: the same refusal.
            }
        }
        throw new DataFetchingException(DENIED);
    }

    /**
     * Returns its argument unchanged when it matches LANGUAGE; this refusal has its own message,
     * not the permission one.
     */
    static String language(String language) {
        if (language == null || !LANGUAGE.matcher(language).matches()) {
            throw new DataFetchingException("Unknown language");
        }
        return language;
    }

    private static void signedIn() {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || SelvenoUserManagerService.isGuest(user)) {
            throw new DataFetchingException(DENIED);
        }
    }
}
