package org.selveno.community.contentgovernance.audit.service.spi;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.audit.model.AuditRun;
import org.selveno.community.contentgovernance.audit.model.AuditedPage;
import org.json.JSONObject;

/**
 * Stores audit runs under the content-governance store of a site and reads the history back.
 *
 * <p>The audit nodes live in the default workspace, split per language. The persisted summary
 * holds the counts of each tab.
 *
 * <p>Up to {@value #MAX_RUNS} runs are kept per page and language, the oldest ones being
 * discarded.
 */
public interface AuditHistoryService {

    /** The maximal number of runs kept per page and language. */
    int MAX_RUNS = 10;

    /**
     * Stores an audit run, and refreshes the latest snapshot of the page.
     *
     * @param sitePath the path of the site
     * @param pageId the identifier of the audited page, used as its node name
     * @param language the language of the audit, the audit history is split per language
     * @param path the path of the page
     * @param title the page title
     * @param user the login of the editor who ran the audit
     * @param results the full audit results
     * @return the stored run, without its results
     */
    AuditRun save(String sitePath, String pageId, String language, String path, String title,
            String user, JSONObject results) throws RepositoryException;

    /**
     * Lists the runs of one page and one language, the full results of the latest only. Empty when
     * the page has no audit history for this language.
     *
     * @param sitePath the path of the site
     * @param pageId the identifier of the page
     * @param language the language of the audit
     * @return the runs, the latest first
     */
    List<AuditRun> history(String sitePath, String pageId, String language)
            throws RepositoryException;

    /**
     * Lists the audited pages of the site, with their latest run and the total of the run
     * preceding the latest.
     *
     * @param sitePath the path of the site
     * @param language the language of the audit
     * @return the audited pages
     */
    List<AuditedPage> pages(String sitePath, String language) throws RepositoryException;
}
