package org.selveno.community.contentgovernance.compliance.service.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;

import org.selveno.community.contentgovernance.compliance.model.ComplianceIssue;
import org.selveno.community.contentgovernance.compliance.model.ComplianceReport;
import org.selveno.community.contentgovernance.compliance.model.IssueOrigin;
import org.selveno.community.contentgovernance.compliance.model.LocationKind;
import org.selveno.community.contentgovernance.compliance.model.LocationReport;
import org.selveno.community.contentgovernance.compliance.model.ScanStatus;
import org.selveno.community.contentgovernance.compliance.model.SiteComplianceReport;
import org.selveno.community.contentgovernance.compliance.model.TermUsage;
import org.selveno.community.contentgovernance.compliance.service.spi.ComplianceScanService;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a page's tree and flags every occurrence of a forbidden term.
 *
 * Reading rules:
 *   - Properties in the `jcr:`, `j:`, `jmix:`, `jnt:`, `mix:`, `nt:` and `rep:` namespaces are
 *     skipped, except `jcr:title` and `jcr:description`.
 *   - Only STRING properties with a text, text area or rich text selector are read; a STRING
 *     backed by a value constraint (a select list of codes) or a hidden one is not wording.
 *   - Glossaries, their terms, `j:` children and vanity URL holders are never walked.
 */
@Component(service = ComplianceScanService.class, immediate = true)
public class ComplianceScanServiceImpl implements ComplianceScanService {

    private static final Logger logger = LoggerFactory.getLogger(ComplianceScanServiceImpl.class);

    private static final String PAGE_TYPE = "jnt:page";
    /** Mixin of nodes whose {@code j:node} points at another node. */
    private static final String NODE_REFERENCE_TYPE = "jmix:nodeReference";
    private static final String LIST_TYPE = "jmix:list";
    private static final String REFERENCE_PROPERTY = "j:node";

    /** jcr:-prefixed properties that carry real, translatable text (everything else under jcr: is machinery). */
    private static final Set<String> TEXT_SYSTEM_PROPERTIES = Set.of("jcr:title", "jcr:description");

    /** System namespaces whose properties are skipped. */
    private static final Set<String> SYSTEM_PREFIXES = Set.of("jcr", "j", "jmix", "jnt", "mix", "nt", "rep");

    private static final String CONTENT_FOLDER_TYPE = "jnt:contentFolder";

    /** Mutable accumulator handed down the walk — saves threading five values through every call. */
    private static final class Scan {
        final TermMatcher matcher;
        final Locale uiLocale;
        /** Whether node references are followed. False for a whole-site scan: the site
            walk already visits every content, so following each reference would scan the
            shared content once per page on top. */
        final boolean followReferences;
        final int maxNodes;
        final int maxIssues;
        final Set<String> visited = new HashSet<>();
        List<ComplianceIssue> issues = new ArrayList<>();
        int issueCount;
        int scanned;
        int skipped;
        boolean truncated;

        Scan(TermMatcher matcher, Locale uiLocale, boolean followReferences, int maxNodes, int maxIssues) {
            this.matcher = matcher;
            this.uiLocale = uiLocale;
            this.followReferences = followReferences;
            this.maxNodes = maxNodes;
            this.maxIssues = maxIssues;
        }

        boolean full() {
            // Reaching either limit flags truncation, so callers must call this before doing more
            // work, not after.
            if (scanned >= maxNodes || issueCount >= maxIssues) {
                truncated = true;
                return true;
            }
            return false;
        }
    }

    @Override
    public ComplianceReport scan(JCRNodeWrapper page, Locale uiLocale, Collection<String> renderedPaths)
            throws RepositoryException {
        JCRSessionWrapper session = page.getSession();
        String language = session.getLocale().toString();
        String sitePath = page.getResolveSite().getPath();

        GlossaryReader.Glossaries glossaries = GlossaryReader.read(session, sitePath, language);
        TermMatcher matcher = new TermMatcher(glossaries.terms());
        if (matcher.isEmpty()) {
            return new ComplianceReport(page.getPath(), language, ScanStatus.NO_GLOSSARY, 0, false,
                    glossaries.glossaries(), List.of());
        }

        Scan scan = new Scan(matcher, uiLocale, true, MAX_SCANNED_NODES, MAX_ISSUES);
        walk(page, IssueOrigin.PAGE, null, scan, true);

        // areas inherited from ancestor pages, up to and including the home page
        for (JCRNodeWrapper area : ancestorAreas(page, sitePath)) {
            try {
                // The area's parent is the ancestor page holding it, reported as originPath for
                // the inherited finding.
                walk(area, IssueOrigin.SHARED, area.getParent().getPath(), scan, false);
            } catch (RepositoryException e) {
                logger.debug("Ancestor area {} not readable, skipped: {}", area.getPath(), e.toString());
            }
        }

        // content rendered on the page but outside its tree; nodes already scanned are
        // skipped by the walk
        for (String path : renderedRoots(page.getPath(), sitePath, renderedPaths)) {
            // Checked before each root so a truncated scan does not open further nodes.
            if (scan.full()) {
                break;
            }
            try {
                JCRNodeWrapper node = session.getNode(path);
                // other pages are not part of this page's report
                if (!node.isNodeType(PAGE_TYPE)) {
                    walk(node, IssueOrigin.SHARED, null, scan, false);
                }
            } catch (RepositoryException | IllegalArgumentException e) {
                logger.debug("Rendered path skipped: {}", e.toString());
            }
        }

        ScanStatus status = scan.issues.isEmpty() ? ScanStatus.SAFE : ScanStatus.ISSUES;
        return new ComplianceReport(page.getPath(), language, status, scan.scanned, scan.truncated,
                glossaries.glossaries(), List.copyOf(scan.issues));
    }

    @Override
    public SiteComplianceReport scanSite(JCRSiteNode site, Locale uiLocale) throws RepositoryException {
        JCRSessionWrapper session = site.getSession();
        String language = session.getLocale().toString();
        String sitePath = site.getPath();

        GlossaryReader.Glossaries glossaries = GlossaryReader.read(session, sitePath, language);
        TermMatcher matcher = new TermMatcher(glossaries.terms());
        if (matcher.isEmpty()) {
            return new SiteComplianceReport(site.getSiteKey(), language, ScanStatus.NO_GLOSSARY,
                    0, 0, 0, false, glossaries.glossaries(), List.of(), List.of());
        }

        // following references would scan the shared site-level content once per page
        // on top of the content walk below
        Scan scan = new Scan(matcher, uiLocale, false, MAX_SITE_SCANNED_NODES, MAX_SITE_ISSUES);
        List<LocationReport> locations = new ArrayList<>();

        int pages = 0;
        for (JCRNodeWrapper page : sitePages(session, sitePath)) {
            if (scan.full()) {
                break;
            }
            pages++;
            scanLocation(page, LocationKind.PAGE, scan, locations);
        }

        if (session.nodeExists(sitePath + "/contents")) {
            scanContentItems(session.getNode(sitePath + "/contents"), scan, locations);
        }

        ScanStatus status = locations.isEmpty() ? ScanStatus.SAFE : ScanStatus.ISSUES;
        return new SiteComplianceReport(site.getSiteKey(), language, status, pages, scan.scanned,
                scan.skipped, scan.truncated, glossaries.glossaries(),
                List.copyOf(locations), termUsages(locations));
    }

    /** Every {@code jnt:page} below the site root, sorted by path for a reproducible report. */
    private static List<JCRNodeWrapper> sitePages(JCRSessionWrapper session, String sitePath)
            throws RepositoryException {
        // Single quotes are doubled because the site path is embedded in a quoted JCR-SQL2 string
        // literal.
        String escaped = sitePath.replace("'", "''");
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [" + PAGE_TYPE + "] AS p WHERE ISDESCENDANTNODE(p, '" + escaped + "')",
                Query.JCR_SQL2);
        List<JCRNodeWrapper> pages = new ArrayList<>();
        JCRNodeIteratorWrapper it = (JCRNodeIteratorWrapper) query.execute().getNodes();
        while (it.hasNext()) {
            pages.add((JCRNodeWrapper) it.nextNode());
        }
        // Query order is not guaranteed, so sorting by path keeps a whole-site report the same
        // from run to run.
        pages.sort(Comparator.comparing(JCRNodeWrapper::getPath));
        return pages;
    }

    /** Recurses the whole {@code contents} tree; content folders are descended into, every other
        item is a location of its own. {@link Scan#visited} makes every node be scanned at most once. */
    private void scanContentItems(JCRNodeWrapper folder, Scan scan, List<LocationReport> locations)
            throws RepositoryException {
        JCRNodeIteratorWrapper it = folder.getNodes();
        while (it.hasNext() && !scan.full()) {
            JCRNodeWrapper child = (JCRNodeWrapper) it.nextNode();
            if (child.getName().startsWith("j:") || isGlossaryNode(child)) {
                continue;
            }
            if (child.isNodeType(CONTENT_FOLDER_TYPE)) {
                scanContentItems(child, scan, locations);
            } else {
                scanLocation(child, LocationKind.CONTENT, scan, locations);
            }
        }
    }

    /** Scans one location of a whole-site scan and records its findings as one
        {@link LocationReport}. */
    private void scanLocation(JCRNodeWrapper node, LocationKind kind, Scan scan,
                              List<LocationReport> locations) throws RepositoryException {
        List<ComplianceIssue> issues = new ArrayList<>();
        // Each location gets a fresh issue list while issueCount and visited stay shared, so the
        // site-wide limits apply across all locations and a node already covered by an earlier
        // page is not reported again here.
        scan.issues = issues;
        try {
            // the location itself is scanned even when it is a page
            walk(node, IssueOrigin.PAGE, null, scan, true);
        } catch (RepositoryException e) {
            // one broken subtree must not hide the results of a whole site
            scan.skipped++;
            logger.warn("Compliance scan skipped {}: {}", node.getPath(), e.toString());
            // Issues gathered before the failure are dropped with the list; the location counts
            // only as skipped.
            return;
        }
        if (!issues.isEmpty()) {
            locations.add(new LocationReport(node.getPath(), node.getIdentifier(),
                    node.getDisplayableName(), kind, node.getPrimaryNodeType().getLabel(scan.uiLocale),
                    List.copyOf(issues)));
        }
    }

    /** Groups the site's issues by glossary and term. Most frequent first, ties alphabetical. */
    private static List<TermUsage> termUsages(List<LocationReport> locations) {
        record Key(String glossaryPath, String term) {
        }
        Map<Key, ComplianceIssue> first = new LinkedHashMap<>();
        Map<Key, Integer> uses = new LinkedHashMap<>();
        Map<Key, Set<String>> where = new LinkedHashMap<>();
        for (LocationReport location : locations) {
            for (ComplianceIssue issue : location.issues()) {
                Key key = new Key(issue.glossaryPath(), issue.term());
                first.putIfAbsent(key, issue);
                uses.merge(key, 1, Integer::sum);
                where.computeIfAbsent(key, k -> new HashSet<>()).add(location.path());
            }
        }
        List<TermUsage> usages = new ArrayList<>();
        first.forEach((key, issue) -> usages.add(new TermUsage(issue.term(), issue.glossaryPath(),
                issue.reason(), issue.alternative(), uses.get(key), where.get(key).size())));
        // Equal counts are ordered by term only, so the same term from two glossaries keeps map
        // insertion order.
        usages.sort(Comparator.comparingInt(TermUsage::uses).reversed()
                .thenComparing(TermUsage::term));
        return List.copyOf(usages);
    }

    /**
     * The {@code jmix:list} children of each ancestor page of the scanned page, up to and
     * including the home page. System children, pages and areas for which the scanned page has
     * a child of the same name are skipped.
     */
    private static List<JCRNodeWrapper> ancestorAreas(JCRNodeWrapper page, String sitePath)
            throws RepositoryException {
        List<JCRNodeWrapper> areas = new ArrayList<>();
        JCRNodeWrapper home = page.getResolveSite().getHome();
        if (home != null && home.getPath().equals(page.getPath())) {
            return areas; // the scanned page IS the home page: the walk already covers it
        }
        JCRNodeWrapper ancestor = page.getParent();
        // The trailing slash stops the climb at the site node itself, which is never read as an
        // ancestor page.
        while (ancestor != null && ancestor.getPath().startsWith(sitePath + "/")) {
            if (ancestor.isNodeType(PAGE_TYPE)) {
                JCRNodeIteratorWrapper it = ancestor.getNodes();
                while (it.hasNext()) {
                    JCRNodeWrapper child = (JCRNodeWrapper) it.nextNode();
                    if (!child.getName().startsWith("j:") && child.isNodeType(LIST_TYPE)
                            && !child.isNodeType(PAGE_TYPE) && !page.hasNode(child.getName())) {
                        areas.add(child);
                    }
                }
            }
            // Home is checked after its areas are collected, so home's own areas are inherited
            // too.
            if (home != null && ancestor.getPath().equals(home.getPath())) {
                break; // nothing above the home page is inherited
            }
            try {
                ancestor = ancestor.getParent();
            } catch (RepositoryException e) {
                logger.debug("Ancestor of {} not readable: {}", ancestor.getPath(), e.toString());
                break;
            }
        }
        return areas;
    }

    /**
     * The rendered paths worth scanning on top of the page's own tree: paths under the site that
     * are neither inside the page nor one of its ancestors. Paths with parent segments are
     * dropped, and at most {@link #MAX_RENDERED_PATHS} roots are kept.
     */
    static Set<String> renderedRoots(String pagePath, String sitePath, Collection<String> renderedPaths) {
        Set<String> roots = new LinkedHashSet<>();
        if (renderedPaths == null) {
            return roots;
        }
        for (String path : renderedPaths) {
            // The cap counts kept roots, not input paths, so skipped paths do not use it up.
            if (roots.size() >= MAX_RENDERED_PATHS) {
                break;
            }
            // Paths outside the site, or holding parent segments that could climb out of it, are
            // never opened.
            if (path == null || !path.startsWith(sitePath + "/") || path.contains("/../") || path.endsWith("/..")) {
                continue;
            }
            boolean inPage = path.equals(pagePath) || path.startsWith(pagePath + "/");
            // An ancestor path would pull in the whole ancestor, and its areas are already read by
            // ancestorAreas.
            boolean ancestor = pagePath.startsWith(path + "/");
            if (!inPage && !ancestor) {
                roots.add(path);
            }
        }
        return roots;
    }

    /** @param includeSelf true for the root of a walk, which is scanned even when it is a page;
     * pages reached below it are skipped. */
    private void walk(JCRNodeWrapper node, IssueOrigin origin, String originPath, Scan scan,
                      boolean includeSelf) throws RepositoryException {
        // a nested page is an autonomous subtree, checked on its own
        if (scan.full() || (!includeSelf && node.isNodeType(PAGE_TYPE))) {
            return;
        }
        // The visited set is keyed by identifier, so content reached both directly and through a
        // reference or a rendered path is scanned and reported only once, under whichever origin
        // reached it first.
        if (isGlossaryNode(node) || !scan.visited.add(node.getIdentifier())) {
            return;
        }
        scan.scanned++;

        scanProperties(node, origin, originPath, scan);

        // referenced content is checked too; skipped during a whole-site scan, whose content
        // walk already covers the target
        if (scan.followReferences && node.isNodeType(NODE_REFERENCE_TYPE) && node.hasProperty(REFERENCE_PROPERTY)) {
            try {
                JCRNodeWrapper target = (JCRNodeWrapper) node.getProperty(REFERENCE_PROPERTY).getNode();
                if (target != null) {
                    // a chain of references is reported once, under its first element
                    walk(target, IssueOrigin.REFERENCE,
                            origin == IssueOrigin.REFERENCE ? originPath : node.getPath(), scan, false);
                }
            } catch (ItemNotFoundException | PathNotFoundException e) {
                logger.debug("Reference {} points to a node the session cannot read", node.getPath());
            }
        }

        JCRNodeIteratorWrapper it = node.getNodes();
        while (it.hasNext() && !scan.full()) {
            JCRNodeWrapper child = (JCRNodeWrapper) it.nextNode();
            // j: children and vanity URL holders are system data, never walked even as targets of
            // a reference.
            if (child.getName().startsWith("j:") || child.isNodeType("jnt:vanityUrls")) {
                continue;
            }
            walk(child, origin, originPath, scan, false);
        }
    }

    /** Glossaries and their terms are reference data, not content to check. */
    private static boolean isGlossaryNode(JCRNodeWrapper node) throws RepositoryException {
        return node.isNodeType("ccs:glossary") || node.isNodeType("ccs:glossaryTerm");
    }

    private void scanProperties(JCRNodeWrapper node, IssueOrigin origin, String originPath, Scan scan)
            throws RepositoryException {
        PropertyIterator it = node.getProperties();
        while (it.hasNext()) {
            JCRPropertyWrapper property = (JCRPropertyWrapper) it.nextProperty();
            ExtendedPropertyDefinition definition = textDefinition(property);
            if (definition == null) {
                continue;
            }
            // A single value is wrapped in an array so both kinds share the matching loop.
            Value[] values = property.isMultiple() ? property.getValues() : new Value[]{property.getValue()};
            for (Value value : values) {
                String raw = value.getString();
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                // rich text (selector 2) is stripped of its markup before matching
                String text = definition.getSelector() == 2
                        ? PlainText.fromHtml(raw) : PlainText.collapse(raw);
                for (TermMatcher.Match match : scan.matcher.find(text)) {
                    // The issue limit is rechecked per match because one long property can produce
                    // many matches; returning stops the remaining properties of this node too, and
                    // full() then stops the walk.
                    if (scan.issueCount >= scan.maxIssues) {
                        scan.truncated = true;
                        return;
                    }
                    scan.issues.add(issue(node, property, definition, text, match, origin, originPath, scan.uiLocale));
                    scan.issueCount++;
                }
            }
        }
    }

    /**
     * Returns the definition of a property holding free text, or null if it must not be read.
     */
    private static ExtendedPropertyDefinition textDefinition(JCRPropertyWrapper property) throws RepositoryException {
        int type = property.getType();
        if (type != PropertyType.STRING || !(property.getDefinition() instanceof ExtendedPropertyDefinition definition)) {
            return null;
        }
        String name = property.getName();
        int colon = name.indexOf(':');
        // A name without a prefix, or starting with a colon, never counts as system and is read.
        if (colon > 0 && SYSTEM_PREFIXES.contains(name.substring(0, colon)) && !TEXT_SYSTEM_PROPERTIES.contains(name)) {
            return null;
        }
        int selector = definition.getSelector();
        // free-text selectors; 2 is rich text
        boolean textSelector = selector == 1
                || selector == 5
                || selector == 2;
        // A value constraint marks a select list of codes, so its values are not free wording even
        // when the selector is a text one.
        boolean constrained = definition.getValueConstraints() != null && definition.getValueConstraints().length > 0;
        return textSelector && !constrained && !definition.isHidden() ? definition : null;
    }

    private static ComplianceIssue issue(JCRNodeWrapper node, JCRPropertyWrapper property,
                                         ExtendedPropertyDefinition definition, String text,
                                         TermMatcher.Match match, IssueOrigin origin, String originPath,
                                         Locale uiLocale) throws RepositoryException {
        Excerpt excerpt = Excerpt.around(text, match.start(), match.end());
        ExtendedNodeType type = node.getPrimaryNodeType();
        return new ComplianceIssue(node.getPath(), node.getIdentifier(), node.getDisplayableName(),
                type.getLabel(uiLocale), property.getName(), definition.getLabel(uiLocale, type),
                match.term().term(), excerpt.match(), excerpt.before(), excerpt.after(),
                match.term().reason(), match.term().alternative(), match.term().glossaryPath(),
                origin, originPath);
    }
}
