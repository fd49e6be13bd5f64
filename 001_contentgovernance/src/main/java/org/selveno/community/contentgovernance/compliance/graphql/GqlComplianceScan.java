package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.compliance.service.spi.ComplianceScanService;
import org.selveno.community.contentgovernance.settings.Features;
import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphQL entry points of the compliance scan.
 *
 * <p>Only an authenticated, non-guest caller may scan. A page is scanned only when the caller holds
 * {@code jcr:write} on it, a site only when the caller holds {@code jContentAccess} on it, both checked in the
 * caller's own session of the edit workspace.</p>
 */
@GraphQLName("ComplianceScanQuery")
@GraphQLDescription("Content compliance scan queries")
public class GqlComplianceScan {

    /**
     * Used only to log repository failures, whose details are kept out of the answer.
     */
    private static final Logger logger = LoggerFactory.getLogger(GqlComplianceScan.class);

    /** The permission a caller must hold on a page to have its text scanned. */
    static final String REQUIRED_PERMISSION = "jcr:write";

    /** Workspace the content is read from. */
    private static final String EDIT_WORKSPACE = "default";

    /**
     * Only nodes of this type are scanned as pages; any other node is refused as if access were
     * missing.
     */
    private static final String PAGE_TYPE = "jnt:page";

    /** The permission a caller must hold on a site to have its content scanned as a site. */
    static final String SITE_PERMISSION = "jContentAccess";

    /**
     * Letters, digits, underscore and hyphen, 1 to 64 characters: no slash or dot can reach the
     * /sites/ path built from it.
     */
    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /** A content language, as Selveno lists them: {@code fr}, {@code fr_FR}... */
    private static final Pattern LANGUAGE = Pattern.compile("^[A-Za-z]{2,3}([_-][A-Za-z0-9]{2,8}){0,3}$");

    /**
     * The one message for a missing page, a wrong type and a missing permission, so none of them
     * can be told apart.
     */
    private static final String DENIED = "Permission denied";

    /**
     * How many page scans one request may run, counted by field name, so across every alias of the query.
     */
    static final int MAX_PAGE_SCANS_PER_REQUEST = 5;

    /**
     * How many site scans one request may run.
     */
    static final int MAX_SITE_SCANS_PER_REQUEST = 1;

    /**
     * Provided through OSGi.
     */
    @Inject
    @GraphQLOsgiService
    private ComplianceScanService scanService;

    @GraphQLField
    @GraphQLName("scanPage")
    @GraphQLNonNull
    @GraphQLDescription("Scans the text of a page, of the content under it, of the content it references and of the shared content it shows")
    public GqlComplianceReport scanPage(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the page") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Content language to scan") String language,
            @GraphQLName("uiLanguage") @GraphQLDescription("Language of the labels in the report") String uiLanguage,
            @GraphQLName("renderedPaths") @GraphQLDescription("Paths of the contents the edit frame shows for this page (header, footer, listings)") List<String> renderedPaths,
            DataFetchingEnvironment env) {
        // Checked and counted before any input is parsed, so refused calls do as little work as
        // possible.
        requireAuthenticated();
        // With a limit of 5, the sixth scanPage field of one request fails, however it is aliased.
        countScan(env, "scanPage", MAX_PAGE_SCANS_PER_REQUEST);

        // An invalid content language fails the call; an invalid UI language falls back to
        // English.
        Locale contentLocale = contentLocale(language);
        Locale uiLocale = uiLocale(uiLanguage);

        try {
            // The caller's own session, so reading the page and checking permissions follow the
            // caller's rights.
            JCRSessionWrapper session = JCRSessionFactory.getInstance()
                    .getCurrentUserSession(EDIT_WORKSPACE, contentLocale);
            JCRNodeWrapper page = session.getNode(path);

            // The type is checked before the permission; both give the same denial.
            if (!page.isNodeType(PAGE_TYPE) || !page.hasPermission(REQUIRED_PERMISSION)) {
                throw new DataFetchingException(DENIED);
            }
            // Checked after the permission, so a caller without access cannot learn whether the
            // feature is enabled.
            requireModuleEnabled(page.getResolveSite());

            return new GqlComplianceReport(scanService.scan(page, uiLocale, renderedPaths));
        } catch (PathNotFoundException e) {
            // The same answer as a missing permission: nothing to see
            throw new DataFetchingException(DENIED);
        } catch (RepositoryException e) {
            // The details of the error stay in the log, not in the answer
            logger.warn("Compliance scan of {} in {} failed: {}", forLog(path), language, e.toString());
            // A generic message; the cause is only in the log.
            throw new DataFetchingException("The scan could not read the content");
        }
    }

    @GraphQLField
    @GraphQLName("scanSite")
    @GraphQLNonNull
    @GraphQLDescription("Scans every page and every content item of the content folders of a site")
    public GqlSiteComplianceReport scanSite(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Content language to scan") String language,
            @GraphQLName("uiLanguage") @GraphQLDescription("Language of the labels in the report") String uiLanguage,
            DataFetchingEnvironment env) {
        // Same order as scanPage: caller, then request count, then input.
        requireAuthenticated();
        countScan(env, "scanSite", MAX_SITE_SCANS_PER_REQUEST);

        // A site key goes into a path: nothing is appended unchecked
        if (siteKey == null || !SITE_KEY.matcher(siteKey).matches()) {
            throw new DataFetchingException(DENIED);
        }
        Locale contentLocale = contentLocale(language);
        Locale uiLocale = uiLocale(uiLanguage);

        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance()
                    .getCurrentUserSession(EDIT_WORKSPACE, contentLocale);

            // Safe to concatenate only because the site key was matched against SITE_KEY above.
            JCRNodeWrapper node = session.getNode("/sites/" + siteKey);
            // Any node that is not a site, or a site without jContentAccess, gets the same denial.
            if (!(node instanceof JCRSiteNode site) || !site.hasPermission(SITE_PERMISSION)) {
                throw new DataFetchingException(DENIED);
            }
            // Checked after the permission, as for a page.
            requireModuleEnabled(site);

            return new GqlSiteComplianceReport(scanService.scanSite(site, uiLocale));
        } catch (PathNotFoundException e) {
            // A missing site gives the same answer as a missing permission.
            throw new DataFetchingException(DENIED);
        } catch (RepositoryException e) {
            // The details of the error stay in the log, not in the answer
            logger.warn("Compliance scan of site {} in {} failed: {}", siteKey, language, e.toString());
            // A generic message; the cause is only in the log.
            throw new DataFetchingException("The scan could not read the content");
        }
    }

    /**
     * Refuses the scan when the compliance feature is not enabled on the site, or when there is no site.
     */
    private static void requireModuleEnabled(JCRSiteNode site) {
        // The feature is looked up by the site path; a page outside any site is refused here.
        if (site == null || !SiteFeatures.isEnabled(site.getPath(), Features.COMPLIANCE)) {
            throw new DataFetchingException("The compliance scan is not enabled on this site");
        }
    }

    /**
     * Refuses a caller without a user or running as the guest.
     */
    private static void requireAuthenticated() {
        // Both a missing user and the guest get the same denial as a missing permission.
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || SelvenoUserManagerService.isGuest(user)) {
            throw new DataFetchingException(DENIED);
        }
    }

    /**
     * Counts one more scan of the given field in this request and refuses it beyond the given maximum.
     */
    private static void countScan(DataFetchingEnvironment env, String name, int max) {
        // Without a GraphQL context nothing is counted and no limit applies.
        if (env == null || env.getGraphQlContext() == null) {
            // No request context to count in
            return;
        }
        // Prefixed with the class name so the counter cannot collide with other keys in the shared
        // request context.
        String key = GqlComplianceScan.class.getName() + "." + name;
        // Counted before the check, so every call past the limit keeps failing.
        int count = env.getGraphQlContext().getOrDefault(key, 0) + 1;
        env.getGraphQlContext().put(key, count);

        if (count > max) {
            throw new DataFetchingException("Too many " + name + " in one request");
        }
    }

    private static String forLog(String value) {
        // Carriage returns and line feeds become underscores, so a path cannot add lines to the
        // log.
        return value == null ? null : value.replaceAll("[\\r\\n]", "_");
    }

    private static Locale contentLocale(String language) {
        // Two or three letters, then up to three parts of 2 to 8 characters joined by _ or -:
        // "fr", "fr_FR", "zh-Hant-TW".
        if (language == null || !LANGUAGE.matcher(language).matches()) {
            throw new DataFetchingException("Invalid language");
        }
        return LanguageCodeConverters.languageCodeToLocale(language);
    }

    private static Locale uiLocale(String uiLanguage) {
        // Never fails: a missing or malformed UI language gives English labels.
        return uiLanguage == null || !LANGUAGE.matcher(uiLanguage).matches() ? Locale.ENGLISH
                : LanguageCodeConverters.languageCodeToLocale(uiLanguage);
    }
}
