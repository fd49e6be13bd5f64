/*
 * Exposes a stored AuditRun to GraphQL as a read-only view. Each getter reads the wrapped run when
 * its field is resolved, turning the epoch-millisecond time into text and wrapping the summary.
 * AuditFields builds instances for saveAudit and pageAudits, and GqlAuditedPage builds one for the
 * latest run of each site row.
 */
package org.selveno.community.contentgovernance.audit.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.time.Instant;

import org.selveno.community.contentgovernance.audit.model.AuditRun;

/**
 * One stored {@code ContentGovernanceAuditRun}: when it ran, by whom, its issues per tab, and its
 * full results as JSON.
 */
@GraphQLName("ContentGovernanceAuditRun")
@GraphQLDescription("One stored Page quality audit")
public class GqlAuditRun {

    private final AuditRun run;

    public GqlAuditRun(AuditRun run) {
        this.run = run;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("When the audit ran, ISO-8601")
    public String getAuditedAt() {
        // Instant.toString prints UTC ISO-8601, so an auditedAt of 0 becomes 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(run.auditedAt()).toString();
    }

    @GraphQLField
    @GraphQLDescription("Username of the editor who ran the audit")
    public String getAuditedBy() {
        return run.auditedBy();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Issues per tab")
    public GqlAuditSummary getSummary() {
        return new GqlAuditSummary(run.summary());
    }

    @GraphQLField
    @GraphQLDescription("The full results as JSON: on the latest audit of a page only")
    public String getResults() {
        return run.results();
    }
}
