package org.selveno.community.contentgovernance.audit.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

/**
 * The {@code ContentGovernanceSiteAudits} of one site: its audited pages, most issues first.
 *
 * <p>The {@code pageCount} is the number of pages the caller may read under the site, audited or
 * not.
 */
@GraphQLName("ContentGovernanceSiteAudits")
@GraphQLDescription("The latest Page quality audit of every audited page of a site in one language")
public class GqlSiteAudits {

    private final List<GqlAuditedPage> pages;
    private final int pageCount;

    public GqlSiteAudits(List<GqlAuditedPage> pages, int pageCount) {
        this.pages = pages;
        this.pageCount = pageCount;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("The audited pages the caller may read, most issues first")
    public List<GqlAuditedPage> getPages() {
        // Only readable pages, already sorted by total, highest first.
        return pages;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Pages of the site the caller may read, audited or not")
    public int getPageCount() {
        // Counted with the caller's session and capped at 10000, so it can be lower than the
        // site's true count.
        return pageCount;
    }
}
