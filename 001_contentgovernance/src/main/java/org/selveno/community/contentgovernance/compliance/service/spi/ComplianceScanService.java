package org.selveno.community.contentgovernance.compliance.service.spi;

import java.util.Collection;
import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.compliance.model.ComplianceReport;
import org.selveno.community.contentgovernance.compliance.model.SiteComplianceReport;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * Scan service: metrics and live issues for a node (and a site-wide scan for the audit page).
 */
public interface ComplianceScanService {

    /**
     * Per-subtree scan ceilings; the site-wide audit uses the larger limits below so a whole site
     * is not cut off at the subtree sizes.
     */
    int MAX_SCANNED_NODES = 5000;
    int MAX_ISSUES = 1000;
    int MAX_RENDERED_PATHS = 2000;

    // Site-wide audit limits.
    int MAX_SITE_SCANNED_NODES = 20000;
    /**
     * Site issues may run to five times the node-scan issue cap, while site nodes get four times
     * the subtree node ceiling.
     */
    int MAX_SITE_ISSUES = 5000;

    /**
     * Scan a subtree, and the content at the given rendered paths.
     */
    ComplianceReport scan(JCRNodeWrapper node, Locale locale, Collection<String> renderedPaths) throws RepositoryException;

    /**
     * Scan the entire site, returning per-page results plus aggregates and site-level issues.
     */
    SiteComplianceReport scanSite(JCRSiteNode site, Locale locale) throws RepositoryException;
}
