/*
 * Maps an AuditSummary onto GraphQL fields: one nullable Integer per tab, looked up by its key in
 * the summary's counts map, plus the serious-accessibility count and the total. AuditFields.site
 * sorts site rows by getTotal, highest first.
 */
package org.selveno.community.contentgovernance.audit.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.contentgovernance.audit.model.AuditSummary;

/**
 * The {@code ContentGovernanceAuditSummary} of a stored run. A column whose tab the audit did not
 * measure answers null, never zero.
 */
@GraphQLName("ContentGovernanceAuditSummary")
@GraphQLDescription("Issues per tab of a Page quality audit; null for a tab the audit did not measure")
public class GqlAuditSummary {

    private final AuditSummary summary;

    public GqlAuditSummary(AuditSummary summary) {
        this.summary = summary;
    }

    @GraphQLField
    public Integer getAccessibility() {
        // Map.get answers null for a key the counts map lacks, which is how an unmeasured tab
        // becomes null; with counts {seo=3}, getSeo gives 3 and getAccessibility gives null.
        return summary.counts().get("accessibility");
    }

    @GraphQLField
    public Integer getSeo() {
        return summary.counts().get("seo");
    }

    @GraphQLField
    public Integer getVitals() {
        return summary.counts().get("vitals");
    }

    @GraphQLField
    public Integer getReadability() {
        return summary.counts().get("readability");
    }

    @GraphQLField
    public Integer getEcodesign() {
        return summary.counts().get("ecodesign");
    }

    @GraphQLField
    public Integer getLinks() {
        return summary.counts().get("links");
    }

    @GraphQLField
    public Integer getSelveno() {
        return summary.counts().get("selveno");
    }

    @GraphQLField
    @GraphQLDescription("Critical and serious accessibility violations; null for an audit stored before they were counted")
    public Integer getSeriousAccessibility() {
        // A negative stored value marks a missing count: -1 yields null, while 0 stays 0.
        return summary.seriousAccessibility() < 0 ? null : summary.seriousAccessibility();
    }

    @GraphQLField
    @GraphQLNonNull
    public int getTotal() {
        // Primitive int, so this field can never resolve to null.
        return summary.total();
    }
}
