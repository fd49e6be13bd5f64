package org.selveno.community.contentgovernance.compliance.model;

import java.util.List;

/**
 * The outcome of scanning one site: every page and site-level content against the site's
 * glossaries, plus how many places use each forbidden term.
 *
 * @param siteKey         scanned site
 * @param language        content locale of the scan
 * @param status          overall status
 * @param scannedPages    number of pages visited
 * @param scannedContents number of nodes examined
 * @param skippedLocations pages or content items whose tree could not be fully read; a nonzero
 *                         count means the report may be incomplete
 * @param truncated       true when the scan stopped at a safety limit
 * @param glossaries      glossaries read for the scan
 * @param locations       every page/content with at least one issue, in scan order
 * @param terms           every term found in the site, most used first
 */
public record SiteComplianceReport(String siteKey, String language, ScanStatus status,
                                   int scannedPages, int scannedContents, int skippedLocations,
                                   boolean truncated, List<Glossary> glossaries,
                                   List<LocationReport> locations, List<TermUsage> terms) {
}
