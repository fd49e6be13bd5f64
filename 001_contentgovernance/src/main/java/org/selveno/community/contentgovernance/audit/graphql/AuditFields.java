package org.selveno.community.contentgovernance.audit.graphql;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.community.contentgovernance.audit.model.AuditRun;
import org.selveno.community.contentgovernance.audit.model.AuditedPage;
import org.selveno.community.contentgovernance.audit.service.internal.AuditResults;
import org.selveno.community.contentgovernance.audit.service.spi.AuditHistoryService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The operations behind the Page quality audit GraphQL fields.
 *
 * <ul>
 *   <li>{@code saveAudit}: stores a run after checking the caller may audit the page;</li>
 *   <li>{@code pageAudits}: one page's history;</li>
 *   <li>{@code siteAudits}: the latest audit of every audited page the caller may read.</li>
 * </ul>
 */
public final class AuditFields {

    private static final Logger logger = LoggerFactory.getLogger(AuditFields.class);

    private static final String WORKSPACE = "default";
    private static final String TITLE = "jcr:title";

    /**
     * The most pages {@code siteAudits} counts under a site.
     */
    static final int MAX_COUNTED_PAGES = 10000;

    /**
     * How often each field may be called within one request.
     */
    static final int MAX_SAVES_PER_REQUEST = 1;
    static final int MAX_PAGE_READS_PER_REQUEST = 5;
    static final int MAX_SITE_READS_PER_REQUEST = 1;

    private AuditFields() {
    }

    /**
     * Stores one run of the page, from the JSON the browser holds.
     *
     * @throws DataFetchingException when the caller is not logged in, may not read the page, its
     *                               site is not opted in, the results are not accepted, or cannot
     *                               be stored
     */
    public static GqlAuditRun save(AuditHistoryService history, String path, String language, String results,
                                   DataFetchingEnvironment env) {
        // One save per request: a second one is refused.
        AuditAccess.count(env, "saveAudit", MAX_SAVES_PER_REQUEST);

        // Read before the page check; the page check repeats the same guest refusal.
        String auditedBy = AuditAccess.user();
        AuditAccess.Target target = AuditAccess.page(path, language);

        final JSONObject parsed;
        try {
            // The parser's message goes back to the caller as it stands, so it has to be fit for
            // them to read.
            parsed = AuditResults.parse(results);
        } catch (IllegalArgumentException e) {
            throw new DataFetchingException(e.getMessage());
        }

        try {
            JCRNodeWrapper page = target.page();
            AuditRun run = history.save(target.site().getPath(), page.getIdentifier(), language,
                    page.getPath(), title(page.getIdentifier(), language), auditedBy, parsed);
            return new GqlAuditRun(run);
        } catch (RepositoryException e) {
            // The path comes from the caller, so its line breaks are replaced before it is logged.
            logger.warn("could not store the audit of {}: {}", logging(path), e.toString());
            throw new DataFetchingException("The audit could not be stored");
        }
    }

    /**
     * The history of one page.
     *
     * @throws DataFetchingException when the caller is not logged in, may not read the page, or its
     *                               site is not opted in
     */
    public static List<GqlAuditRun> history(AuditHistoryService history, String path, String language,
                                            DataFetchingEnvironment env) {
        AuditAccess.count(env, "pageAudits", MAX_PAGE_READS_PER_REQUEST);

        AuditAccess.Target target = AuditAccess.page(path, language);

        try {
            return history.history(target.site().getPath(), target.page().getIdentifier(), language).stream()
                    .map(GqlAuditRun::new)
                    .toList();
        } catch (RepositoryException e) {
            logger.warn("could not read the audits of {}: {}", logging(path), e.toString());
            throw new DataFetchingException("The audits could not be read");
        }
    }

    /**
     * The latest audit of every audited page, in one language, most issues first, plus the number
     * of pages the site counts.
     *
     * <p>A page the caller cannot read simply drops out.
     *
     * @throws DataFetchingException when the caller is not logged in, may not read the site, or its
     *                               site is not opted in
     */
    public static GqlSiteAudits site(AuditHistoryService history, String siteKey, String language,
                                     DataFetchingEnvironment env) {
        AuditAccess.count(env, "siteAudits", MAX_SITE_READS_PER_REQUEST);

        JCRSiteNode site = AuditAccess.site(siteKey, language);

        try {
            // One session localized in the audited language serves the reads and the count, so
            // titles come in that language.
            JCRSessionWrapper session = localizedSession(language);

            List<GqlAuditedPage> pages = new ArrayList<>();
            for (AuditedPage page : history.pages(site.getPath(), language)) {
                // Read with the caller's session: a page deleted or hidden from the caller is
                // skipped, not refused.
                JCRNodeWrapper node = readable(session, page.pageId());
                if (node == null) {
                    continue;
                }
                pages.add(new GqlAuditedPage(page, node.getPath(), node.getPropertyAsString(TITLE)));
            }
            // Most issues first; ties go by path so the order stays the same from call to call.
            pages.sort(Comparator
                    .comparingInt((GqlAuditedPage page) -> page.getLastAudit().getSummary().getTotal())
                    .reversed()
                    .thenComparing(GqlAuditedPage::getPath));

            return new GqlSiteAudits(pages, countPages(session, site.getPath()));
        } catch (RepositoryException e) {
            logger.warn("could not read the audits of site {}: {}", siteKey, e.toString());
            throw new DataFetchingException("The audits could not be read");
        }
    }

    /**
     * A node by identifier, read with the caller's own session, or null when it cannot be found.
     */
    private static JCRNodeWrapper readable(JCRSessionWrapper session, String identifier) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(identifier);
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    /**
     * The pages under a site the caller's session can read, counted up to {@link #MAX_COUNTED_PAGES}.
     */
    private static int countPages(JCRSessionWrapper session, String sitePath) throws RepositoryException {
        // The site path is put into the query text as it stands; it comes from a site node the
        // caller was allowed to open.
        Query query = session.getWorkspace().getQueryManager()
                .createQuery("SELECT * FROM [jnt:page] WHERE ISDESCENDANTNODE('" + sitePath + "')", Query.JCR_SQL2);
        // Beyond this limit the count stays at 10000, so a larger site shows that number.
        query.setLimit(MAX_COUNTED_PAGES);
        NodeIterator nodes = query.execute().getNodes();
        int count = 0;
        while (nodes.hasNext()) {
            nodes.nextNode();
            count++;
        }
        return count;
    }

    /**
     * The page title in the audited language, or null when the page cannot be read.
     */
    private static String title(String pageId, String language) throws RepositoryException {
        JCRNodeWrapper page = readable(localizedSession(language), pageId);
        // A null title is stored with the run when the page cannot be read in that language.
        return page == null ? null : page.getPropertyAsString(TITLE);
    }

    /**
     * A session of the caller localized in the audited language.
     */
    private static JCRSessionWrapper localizedSession(String language) throws RepositoryException {
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        return JCRSessionFactory.getInstance().getCurrentUserSession(WORKSPACE, locale);
    }

    /**
     * The value with line breaks replaced before it is written to the log, so a crafted call cannot
     * forge log lines.
     */
    private static String logging(String value) {
        // Both CR and LF become an underscore, so one value always stays on one log line.
        return value == null ? null : value.replaceAll("[\\r\\n]", "_");
    }
}
