/*
 * Persists audit runs in the default-workspace repository under the site's content-governance
 * store, as audits, then language, then page id, then one run node per audit, and reads them back.
 * save summarizes the results and hands them to store. store adds the run node, copies the run's
 * time, user and summary onto the page node as a latest snapshot beside the previous snapshot
 * total, then prunes old runs to MAX_RUNS. history reads one page's run nodes newest first, while
 * pages reads only the snapshot properties of each page node, so both depend on store keeping the
 * two in step.
 */
package org.selveno.community.contentgovernance.audit.service.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.audit.model.AuditRun;
import org.selveno.community.contentgovernance.audit.model.AuditSummary;
import org.selveno.community.contentgovernance.audit.model.AuditedPage;
import org.selveno.community.contentgovernance.audit.service.spi.AuditHistoryService;
import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;

@Component(service = AuditHistoryService.class, immediate = true)
public class AuditHistoryServiceImpl implements AuditHistoryService {

    /**
     * Every read and write uses this workspace, so history and pages only see what store wrote
     * here.
     */
    private static final String WORKSPACE = "default";
    private static final String NODE_TYPE = "nt:unstructured";

    static final String AUDITS = "audits";
    private static final String RUN_PREFIX = "run-";
    private static final String P_PATH = "path";
    private static final String P_TITLE = "title";
    private static final String P_AT = "auditedAt";
    private static final String P_BY = "auditedBy";
    private static final String P_SUMMARY = "summary";
    private static final String P_PREVIOUS_TOTAL = "previousTotal";
    private static final String P_RESULTS = "results";

    @Override
    public AuditRun save(String sitePath, String pageId, String language, String path,
            String title, String user, JSONObject results) throws RepositoryException {
        // Summarize the results before storing them
        AuditSummary summary = AuditSummary.of(results);
        // The time is taken once, before the retry, so both attempts write the same run name base
        // and the same auditedAt.
        long auditedAt = System.currentTimeMillis();
        var page = new Page(sitePath, pageId, language, path, title);
        var run = new Run(auditedAt, user, summary, results.toString());
        // The retry reuses the same page and run. A second InvalidItemStateException is not caught
        // and reaches the caller.
        try {
            store(page, run);
        } catch (InvalidItemStateException e) {
            // Retry once when the stored state went stale
            store(page, run);
        }
        // The returned run carries no results, like the snapshot runs built by pages.
        return new AuditRun(auditedAt, user, summary, null);
    }

    private static void store(Page target, Run entry) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, WORKSPACE, null, session -> {
            JCRNodeWrapper store = SiteFeatures.storeNode(session.getNode(target.sitePath()));
            // Each missing level is created here, so the first save of a page in a language builds
            // the whole audits, language, page chain.
            JCRNodeWrapper page = child(child(child(store, AUDITS), target.language()),
                    target.pageId());

            // Runs saved in the same millisecond get distinct names: with run-5000 present, the
            // next becomes run-5000-1, then run-5000-2.
            String name = RUN_PREFIX + entry.auditedAt();
            for (int suffix = 1; page.hasNode(name); suffix++) {
                name = RUN_PREFIX + entry.auditedAt() + "-" + suffix;
            }
            // Serialized once and written to both the run node and the page snapshot, so the two
            // hold identical summaries.
            var summary = entry.summary().toJson();
            var run = page.addNode(name, NODE_TYPE);
            run.setProperty(P_AT, entry.auditedAt());
            run.setProperty(P_BY, entry.user());
            run.setProperty(P_SUMMARY, summary);
            run.setProperty(P_RESULTS, entry.results());

            // The total of the previous latest run, -1 when there is none
            int previousTotal = page.hasProperty(P_SUMMARY)
                    ? AuditSummary.fromJson(page.getProperty(P_SUMMARY).getString()).total()
                    : -1;
            page.setProperty(P_PREVIOUS_TOTAL, previousTotal);
            page.setProperty(P_PATH, target.path());
            page.setProperty(P_TITLE, target.title());
            page.setProperty(P_AT, entry.auditedAt());
            page.setProperty(P_BY, entry.user());
            // The page summary is overwritten only after previousTotal was read from its old
            // value. Swapping the order would make previousTotal equal the new total.
            page.setProperty(P_SUMMARY, summary);

            // The list is sorted newest first and includes the run just added. With MAX_RUNS 10
            // and 11 runs, subList(10, 11) removes only the oldest; with 4 runs, Math.min gives
            // subList(4, 4), which is empty.
            List<JCRNodeWrapper> runs = runs(page);
            for (var old : runs.subList(Math.min(MAX_RUNS, runs.size()), runs.size())) {
                old.remove();
            }
            // All added, changed and removed nodes are persisted together by this single save.
            session.save();
            return null;
        });
    }

    @Override
    public List<AuditRun> history(String sitePath, String pageId, String language)
            throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, WORKSPACE, null,
                session -> {
                    // existing creates nothing, so reading never alters the repository; any
                    // missing level yields an empty list.
                    var page = existing(session.getNode(sitePath),
                            SiteFeatures.STORE_NODE, AUDITS, language, pageId);
                    List<AuditRun> out = new ArrayList<>();
                    if (page == null) {
                        return out;
                    }
                    // out is empty only on the first pass, which is the newest run, so only that
                    // run carries its full results.
                    for (var run : runs(page)) {
                        out.add(new AuditRun(run.getProperty(P_AT).getLong(), string(run, P_BY),
                                AuditSummary.fromJson(string(run, P_SUMMARY)),
                                out.isEmpty() ? string(run, P_RESULTS) : null));
                    }
                    return out;
                });
    }

    @Override
    public List<AuditedPage> pages(String sitePath, String language) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, WORKSPACE, null,
                session -> {
                    var languageNode = existing(session.getNode(sitePath),
                            SiteFeatures.STORE_NODE, AUDITS, language);
                    List<AuditedPage> out = new ArrayList<>();
                    if (languageNode == null) {
                        return out;
                    }
                    var nodes = languageNode.getNodes();
                    while (nodes.hasNext()) {
                        var page = (JCRNodeWrapper) nodes.nextNode();
                        // Page nodes without a snapshot time are skipped rather than reported.
                        if (page.hasProperty(P_AT)) {
                            var last = new AuditRun(page.getProperty(P_AT).getLong(),
                                    string(page, P_BY),
                                    AuditSummary.fromJson(string(page, P_SUMMARY)), null);
                            // The total is stored as a long property and narrowed back to int
                            // here; -1 when the property is absent.
                            int previous = page.hasProperty(P_PREVIOUS_TOTAL)
                                    ? (int) page.getProperty(P_PREVIOUS_TOTAL).getLong()
                                    : -1;
                            out.add(new AuditedPage(page.getName(), string(page, P_PATH),
                                    string(page, P_TITLE), last, previous));
                        }
                    }
                    return out;
                });
    }

    /**
     * Walks the names one level at a time and returns null at the first missing child; with no
     * names it returns the parent itself.
     */
    private static JCRNodeWrapper existing(JCRNodeWrapper parent, String... names)
            throws RepositoryException {
        var node = parent;
        for (String name : names) {
            if (!node.hasNode(name)) {
                return null;
            }
            node = node.getNode(name);
        }
        return node;
    }

    private static List<JCRNodeWrapper> runs(JCRNodeWrapper page) throws RepositoryException {
        List<JCRNodeWrapper> runs = new ArrayList<>();
        var nodes = page.getNodes();
        while (nodes.hasNext()) {
            var run = (JCRNodeWrapper) nodes.nextNode();
            // Only children named with the run prefix and holding a time count as runs, so the
            // page node's other children are ignored.
            if (run.getName().startsWith(RUN_PREFIX) && run.hasProperty(P_AT)) {
                runs.add(run);
            }
        }
        // List.sort is stable, so runs with equal times keep their getNodes order.
        runs.sort(Comparator.comparingLong(AuditHistoryServiceImpl::auditedAt).reversed());
        return runs;
    }

    /**
     * A time that cannot be read counts as 0, which sorts that run after every run with a positive
     * time and makes it the first to be pruned.
     */
    private static long auditedAt(JCRNodeWrapper run) {
        try {
            return run.getProperty(P_AT).getLong();
        } catch (RepositoryException e) {
            return 0;
        }
    }

    /**
     * A missing property gives null, which AuditSummary.fromJson turns into an empty summary with
     * seriousAccessibility -1.
     */
    private static String string(JCRNodeWrapper node, String property) throws RepositoryException {
        return node.hasProperty(property) ? node.getProperty(property).getString() : null;
    }

    /**
     * Returns the child node, creating it when missing.
     *
     * @param parent the parent node
     * @param name the child name
     * @return the existing or newly created node
     */
    private static JCRNodeWrapper child(JCRNodeWrapper parent, String name)
            throws RepositoryException {
        // Node type nt:unstructured lets the audit nodes take any properties and child names.
        return parent.hasNode(name) ? parent.getNode(name) : parent.addNode(name, NODE_TYPE);
    }

    /**
     * A page identity and display data.
     *
     * @param sitePath the path of the site
     * @param pageId the page node name
     * @param language the audit language
     * @param path the path of the page
     * @param title the page title
     */
    private record Page(String sitePath, String pageId, String language, String path, String title) {
    }

    /**
     * A run to store.
     *
     * @param auditedAt the audit time (epoch millis)
     * @param user the login of the editor who ran the audit
     * @param summary the per-tab counts
     * @param results the full results as JSON
     */
    private record Run(long auditedAt, String user, AuditSummary summary, String results) {
    }
}
