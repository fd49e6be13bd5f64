/*
 * Pairs a stored AuditedPage with the page's path and title, as AuditFields.site reads them
 * through the caller's session in the audited language. Both therefore reflect the page as it is
 * now, not as it was when audited. AuditFields.site sorts rows by the latest total, then by
 * getPath.
 */
package org.selveno.community.contentgovernance.audit.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.contentgovernance.audit.model.AuditedPage;

/**
 * One row of the site audits: a page, its latest audit, and what the audit before it scored.
 *
 * <p>The previous total is null when there is no earlier audit.
 */
@GraphQLName("ContentGovernanceAuditedPage")
@GraphQLDescription("A page of the site with its latest Page quality audit")
public class GqlAuditedPage {

    private final AuditedPage page;
    /**
     * Taken from the live node rather than the stored run, so a moved page shows its new path.
     */
    private final String path;
    private final String title;

    public GqlAuditedPage(AuditedPage page, String path, String title) {
        this.page = page;
        this.path = path;
        this.title = title;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Path of the page now")
    public String getPath() {
        return path;
    }

    @GraphQLField
    @GraphQLDescription("Title of the page now, in the audited language")
    public String getTitle() {
        return title;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("The latest audit, without its results")
    public GqlAuditRun getLastAudit() {
        return new GqlAuditRun(page.lastRun());
    }

    @GraphQLField
    @GraphQLDescription("Issues of the audit before the latest, or null when there is none")
    public Integer getPreviousTotal() {
        // A negative previousTotal marks that no earlier audit exists: -1 yields null, while 0
        // stays 0.
        return page.previousTotal() < 0 ? null : page.previousTotal();
    }
}
