package org.selveno.community.contentgovernance.audit.graphql;

import graphql.schema.DataFetchingEnvironment;

import java.util.regex.Pattern;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.settings.Features;
import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/**
 * Who may read and who may run the Page quality audit, and on which pages.
 *
 * <p>Three checks stand in front of it. First the caller exists: {@code guest} audits nothing. Then
 * it holds the {@code jContentAccess} permission of the site and the site carries the language.
 * Then the site is opted in to the audit, through its {@link SiteFeatures} entry.
 */
public final class AuditAccess {

    /**
     * Thrown to a caller without the audit. One message for every refusal: telling them apart would
     * say whether a path exists or whether a site is opted in.
     */
    static final String DENIED = "Permission denied";

    /**
     * The site permission behind the audit.
     */
    static final String SITE_PERMISSION = "jContentAccess";

    /**
     * Reads go to the default workspace, not the live one.
     */
    private static final String WORKSPACE = "default";

    /**
     * A site key: anything else never reaches the JCR.
     */
    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /**
     * A language tag.
     */
    private static final Pattern LANGUAGE = Pattern.compile("^[A-Za-z]{2,3}([_-][A-Za-z0-9]{2,8}){0,3}$");

    private AuditAccess() {
    }

    /**
     * The page an action works on, once checked: its site, and the page itself.
     */
    record Target(JCRSiteNode site, JCRNodeWrapper page) {
    }

    /**
     * A page the caller may read, audit and store a history for.
     *
     * @throws DataFetchingException when the caller is not logged in, may not author the site, or
     *                               its site is not opted in to the Page quality audit
     */
    static Target page(String path, String language) {
        // Called first, so a guest is refused before its arguments are even looked at.
        user();
        // Refused before any read: an argument in the wrong shape is not read at all.
        if (path == null || !path.startsWith("/sites/") || path.contains("..") || !validLanguage(language)) {
            throw new DataFetchingException(DENIED);
        }

        final JCRNodeWrapper page;
        try {
            // Read with the caller's own session, so a path it cannot see fails here like a
            // missing one.
            page = JCRSessionFactory.getInstance().getCurrentUserSession(WORKSPACE).getNode(path);
            // Only pages and main resources can be audited.
            if (!page.isNodeType("jnt:page") && !page.isNodeType("jmix:mainResource")) {
                // Same message as any other refusal, so the response does not reveal what type the
                // node is.
                throw new DataFetchingException(DENIED);
            }
            JCRSiteNode site = page.getResolveSite();
            requireSite(site, language);
            return new Target(site, page);
        } catch (PathNotFoundException e) {
            // A missing path is refused like a forbidden one.
            throw new DataFetchingException(DENIED);
        } catch (RepositoryException e) {
            // Only a repository failure gets its own message; it says nothing about access.
            throw new DataFetchingException("The page could not be read");
        }
    }

    /**
     * A site the caller may read the audits of, in a language it carries.
     *
     * @throws DataFetchingException when the caller is not logged in, may not author the site, or
     *                               its site is not opted in to the Page quality audit
     */
    static JCRSiteNode site(String siteKey, String language) {
        user();
        if (siteKey == null || !SITE_KEY.matcher(siteKey).matches() || !validLanguage(language)) {
            throw new DataFetchingException(DENIED);
        }

        try {
            // A node at that path that is not a site falls through to the same refusal as a
            // missing one.
            if (JCRSessionFactory.getInstance().getCurrentUserSession(WORKSPACE).getNode("/sites/" + siteKey) instanceof JCRSiteNode site) {
                requireSite(site, language);
                return site;
            }
        } catch (PathNotFoundException e) {
            // The same refusal as a site the caller may not open.
        } catch (RepositoryException e) {
            throw new DataFetchingException("The site could not be read");
        }
        // Reached both when the node is not a site and after a missing path.
        throw new DataFetchingException(DENIED);
    }

    /**
     * The username of the caller, recorded with a stored audit; a guest or missing user is refused.
     */
    static String user() {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || SelvenoUserManagerService.isGuest(user)) {
            throw new DataFetchingException(DENIED);
        }
        return user.getUsername();
    }

    /**
     * Caps how often a field may be called within one GraphQL request, counted in the request's
     * context.
     */
    static void count(DataFetchingEnvironment environment, String field, int max) {
        // Without a GraphQL context there is nothing to count in, and the call goes through
        // uncapped.
        if (environment == null || environment.getGraphQlContext() == null) {
            return;
        }
        // Keyed by class and field, so each field has its own count within the request.
        String key = AuditAccess.class.getName() + "." + field;
        int count = environment.getGraphQlContext().getOrDefault(key, 0) + 1;
        environment.getGraphQlContext().put(key, count);
        // Counted before the check, so with max 1 the first call passes and the second is refused.
        if (count > max) {
            throw new DataFetchingException("Too many " + field + " in one request");
        }
    }

    /**
     * A language tag in the expected shape: a malformed one is refused, not queried.
     */
    private static boolean validLanguage(String language) {
        return language != null && LANGUAGE.matcher(language).matches();
    }

    /**
     * What every action requires of its site: the permission, the language, and the opt-in to the
     * audit.
     */
    private static void requireSite(JCRSiteNode site, String language) {
        // Every check gives the same refusal, so a caller cannot tell a missing permission from a
        // missing language or opt-in.
        if (site == null
                || !site.hasPermission(SITE_PERMISSION)
                || !site.getLanguages().contains(language)
                || !SiteFeatures.isEnabled(site.getPath(), Features.AUDIT)) {
            throw new DataFetchingException(DENIED);
        }
    }
}
