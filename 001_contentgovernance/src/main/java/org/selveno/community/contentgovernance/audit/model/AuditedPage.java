package org.selveno.community.contentgovernance.audit.model;

/**
 * One audited page of a site.
 *
 * @param pageId the page node name
 * @param path the path of the page
 * @param title the page title
 * @param lastRun the latest audit run, without its full results
 * @param previousTotal the total of the run preceding the latest, -1 when there is none
 */
public record AuditedPage(
        String pageId, String path, String title, AuditRun lastRun, int previousTotal) {
}
