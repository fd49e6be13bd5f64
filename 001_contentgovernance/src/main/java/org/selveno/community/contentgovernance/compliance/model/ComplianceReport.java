package org.selveno.community.contentgovernance.compliance.model;

import java.util.List;

/**
 * The outcome of scanning one page and its contents against the glossaries
 * in effect on its site.
 *
 * @param pagePath        scanned page
 * @param language        content locale of the scan
 * @param status          overall status
 * @param scannedContents number of content nodes examined
 * @param truncated       true when the scan stopped at the safety limits
 * @param glossaries      glossaries read for the scan
 * @param issues          flagged occurrences, page content first
 */
public record ComplianceReport(String pagePath, String language, ScanStatus status, int scannedContents,
                               boolean truncated, List<Glossary> glossaries, List<ComplianceIssue> issues) {
}
